/*
 * Runs the upgrader against a test PostgreSQL database with upgrade options from the settings and
 * checks what two release scripts leave behind. Each test builds its tables, marks every other
 * script as executed and calls db.upgrade with one options line. A statement-level trigger writes
 * into the probe table, recording the transaction and the index names on each probed write. That
 * lets a test see which indexes existed while the script wrote and how many transactions it used;
 * the final table state is then compared with the expected values.
 */
package resto.db.upgrade.updaters;

import java.io.StringWriter;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import resto.db.upgrade.TestDatabase;
import resto.db.upgrade.script.v6_4.ConvertDiscountSumsToIseDiscountsUpgrade;
import resto.db.upgrade.script.v7_8.SetBoughtFromCashdeskInItemSaleEventUpgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The upgrade options of the settings, through the upgrader's start, on the release scripts that use them. */
class AcceleratedUpgradesTest {
    /**
     * Settings key for the bought-from-cashdesk script on ItemSaleEvent; each test appends a
     * comma-separated option list.
     */
    private static final String BOUGHT_OPTIONS = "upgrade.options.SetBoughtFromCashdeskInItemSaleEventUpgrade.ItemSaleEvent=";
    /**
     * Created fresh in setUp and closed in tearDown, so no table or probe row carries over between
     * tests.
     */
    private TestDatabase db;

    @BeforeEach
    void setUp() throws Exception {
        db = new TestDatabase();
        // Records, per INSERT or UPDATE statement on a probed table, its transaction and the table's indexes.
        db.execute("CREATE TABLE probe (tx bigint, idx text)");
        // AFTER trigger function: for each statement it records txid_current() and the table's
        // index names, sorted and comma-joined. Counting distinct tx therefore gives the number of
        // transactions that wrote, and idx shows the indexes present at that moment.
        db.execute("CREATE FUNCTION probe() RETURNS trigger AS $$ BEGIN INSERT INTO probe SELECT txid_current(), "
                + "string_agg(indexname, ',' ORDER BY indexname) FROM pg_indexes WHERE tablename = TG_TABLE_NAME; RETURN NULL; END $$ LANGUAGE plpgsql");
    }

    @AfterEach
    void tearDown() throws Exception {
        db.close();
    }

    /** Rows over four months, some with incomeSupplier; with the column, the March row is already filled. */
    private void itemSaleEvents(boolean columnExists) throws Exception {
        // boughtFromCashdesk is declared only when columnExists is true; otherwise the script
        // itself must add the column.
        db.execute("CREATE TABLE ItemSaleEvent (id uuid PRIMARY KEY, date timestamp, dishSum numeric(19, 9), dishAmount numeric(19, 9), "
                + "incomeSupplier uuid" + (columnExists ? ", boughtFromCashdesk boolean)" : ")"));
        // Secondary index that lets the index test see whether it is dropped during filling and
        // restored afterwards.
        db.execute("CREATE INDEX ix_ise_sum ON ItemSaleEvent (dishSum)");
        db.execute("CREATE TRIGGER probe AFTER INSERT OR UPDATE ON ItemSaleEvent FOR EACH STATEMENT EXECUTE FUNCTION probe()");
        db.execute("INSERT INTO ItemSaleEvent (id, date, dishSum, dishAmount, incomeSupplier) VALUES "
                + "(gen_random_uuid(), '2020-01-05 10:00', 0, 1, gen_random_uuid()), (gen_random_uuid(), '2020-01-31 23:59', 0, 1, NULL), "
                + "(gen_random_uuid(), '2020-02-01', 10, -1, NULL), (gen_random_uuid(), '2020-02-15', 10, 1, NULL), "
                + "(gen_random_uuid(), '2020-04-15', -10, 1, gen_random_uuid()), (gen_random_uuid(), '2020-04-16', 5, 0, NULL)");
        if (columnExists) {
            db.execute("INSERT INTO ItemSaleEvent VALUES (gen_random_uuid(), '2020-03-01', 10, 1, NULL, true)");
        }
        // The trigger already fired for the setup inserts above, so those probe rows are cleared
        // and only the upgrade's writes stay.
        db.execute("DELETE FROM probe");
        // Leaves only this script to run when db.upgrade starts.
        db.markExecutedExcept(SetBoughtFromCashdeskInItemSaleEventUpgrade.class);
    }

    /**
     * Empty cells such as the error become null, while the literal text null is matched through
     * String.valueOf. Values follow date order: Jan 5, Jan 31, Feb 1, Feb 15, (Mar 1 when the
     * column exists), Apr 15, Apr 16. On error only the preset March row is non-null.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', textBlock = """
            # options                                  | column exists | values by date                        | reloptions      | error
            FILL_COLUMNS_AT_ONCE                       | true  | true,false,true,false,true,true,false | null            |
            FILL_COLUMNS_PER_MONTH,MULTI_TRANSACTIONS  | true  | true,false,true,false,true,true,false | null            |
            FILL_COLUMNS_ROWS_PER_PAGE                 | true  | true,false,true,false,true,true,false | {fillfactor=70} |
            FILL_COLUMNS_ROWS_PER_PAGE,MAX_FILLFACTOR(40) | true | true,false,true,false,true,true,false | {fillfactor=40} |
            FILL_COLUMNS_USING_TEMPTABLE               | false | true,false,true,false,true,false      | null            |
            # the column exists already, so Runner.run() falls back to rows per page
            FILL_COLUMNS_USING_TEMPTABLE               | true  | true,false,true,false,true,true,false | {fillfactor=70} |
            BOGUS                                      | true  | null,null,null,null,true,null,null    | null            | unsupported options: [BOGUS]
            FILL_COLUMNS_AT_ONCE,FILL_COLUMNS_PER_MONTH | true | null,null,null,null,true,null,null    | null            | Mutually exclusive upgrade options found
            FILL_COLUMNS_ROWS_PER_PAGE,MAX_FILLFACTOR(5) | true | null,null,null,null,true,null,null   | null            | MAX_FILLFACTOR upgrade option must be from 10 to 100
            """)
    void everyAlgorithmFillsTheSameValuesAndBadOptionsChangeNothing(String options, boolean columnExists, String values,
                                                                    String reloptions, String error) throws Exception {
        itemSaleEvents(columnExists);
        StringWriter log = new StringWriter();
        // Root-logger messages are captured so the error text can be found in them.
        WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
        Logger.getRootLogger().addAppender(appender);
        try {
            // db.upgrade returns 0 when the script succeeds and 1 when it rejects the options.
            assertEquals(error == null ? 0 : 1, db.upgrade(BOUGHT_OPTIONS + options));
        } finally {
            // Removed in finally so the appender never stays on the root logger for later tests.
            Logger.getRootLogger().removeAppender(appender);
        }
        assertTrue(error == null || log.toString().contains(error), log::toString);
        // PostgreSQL folds the unquoted column name to lower case, hence the map key; a SQL null
        // prints as "null".
        assertEquals(values, db.rows("SELECT boughtFromCashdesk FROM ItemSaleEvent ORDER BY date").stream()
                .map(row -> String.valueOf(row.get("boughtfromcashdesk"))).collect(Collectors.joining(",")));
        // After a successful fill the column is NOT NULL; a rejected option run leaves it
        // nullable.
        assertEquals(error == null ? "NO" : "YES", db.value("SELECT is_nullable FROM information_schema.columns "
                + "WHERE table_name = 'itemsaleevent' AND column_name = 'boughtfromcashdesk'"));
        // Rows per page sets fillfactor 70 unless MAX_FILLFACTOR overrides it, e.g.
        // MAX_FILLFACTOR(40) gives {fillfactor=40}; other algorithms leave reloptions null.
        assertEquals(String.valueOf(reloptions), String.valueOf(db.value("SELECT reloptions::text FROM pg_class WHERE relname = 'itemsaleevent'")));
    }

    /** The id index rows per page declares is served by the primary key. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', textBlock = """
            # options                                                  | indexes while the script fills                          | indexes after
            FILL_COLUMNS_AT_ONCE,DROP_INDEXES                          | itemsaleevent_pkey                                      | itemsaleevent_pkey,ix_ise_sum
            FILL_COLUMNS_ROWS_PER_PAGE,REMAIN_INDEXES                  | itemsaleevent_pkey,ix_ise_sum,upg_ix_itemsaleevent_date | itemsaleevent_pkey,ix_ise_sum
            FILL_COLUMNS_PER_MONTH,DROP_INDEXES,DO_NOT_RESTORE_INDEXES | itemsaleevent_pkey,upg_ix_itemsaleevent_date            | itemsaleevent_pkey,upg_ix_itemsaleevent_date
            """)
    void declaredIndexesAreCreatedRedundantOnesDroppedAndTheStartRestoresThem(String options, String during, String after) throws Exception {
        itemSaleEvents(true);
        assertEquals(0, db.upgrade(BOUGHT_OPTIONS + options));
        // DISTINCT joined by ' | ' yields a single entry only when every write saw the same index
        // set.
        assertEquals(during, db.value("SELECT string_agg(DISTINCT idx, ' | ') FROM probe"));
        // With DO_NOT_RESTORE_INDEXES, ix_ise_sum stays gone and the script's upg_ix date index
        // remains.
        assertEquals(after, db.value("SELECT string_agg(indexname, ',' ORDER BY indexname) FROM pg_indexes WHERE tablename = 'itemsaleevent'"));
    }

    /** The table exists as an interrupted run leaves it; January, March and May have discounts. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', textBlock = """
            MULTI_TRANSACTIONS | 3
            REMAIN_INDEXES     | 1
            """)
    void scriptWithoutColumnsUpdaterHasItsIndexWhileItRunsAndCommitsEachMonthWhenAsked(String options, long transactions) throws Exception {
        // No primary key or index here, so any index seen by the probe is one the script created.
        db.execute("CREATE TABLE ItemSaleEvent (id uuid, \"date\" timestamp, revision int, discountSums text, dishAmount numeric)");
        String sums = "<r><sums><k>" + db.entity("DiscountCardType", "<percent>10</percent>") + "</k><v>15</v></sums></r>";
        // Three of the four rows carry discount sums (Jan 31, Mar 1, May 5); the Mar 5 row is
        // NULL, so 3 discount rows are expected.
        db.execute("INSERT INTO ItemSaleEvent VALUES (gen_random_uuid(), '2019-01-31 23:30', 3, ?, 2), (gen_random_uuid(), '2019-03-01', 4, ?, 1), "
                + "(gen_random_uuid(), '2019-03-05', 5, NULL, 1), (gen_random_uuid(), '2019-05-05', 5, ?, 1)", sums, sums, sums);
        db.execute("CREATE TABLE ItemSaleEventDiscount (id uuid NOT NULL, revision int NOT NULL, lastModifyNode uuid, itemSaleEventId uuid NOT NULL, "
                + "itemSaleEventDate timestamp NOT NULL, discountEventId uuid NOT NULL, discountType uuid NOT NULL, discountSum numeric NOT NULL, "
                + "increaseSum numeric NOT NULL, dishAmount numeric NOT NULL, isDiscount boolean NOT NULL, isCombo boolean NOT NULL)");
        // Only inserts into the discount table are probed, one probe row per insert statement.
        db.execute("CREATE TRIGGER probe AFTER INSERT ON ItemSaleEventDiscount FOR EACH STATEMENT EXECUTE FUNCTION probe()");
        db.markExecutedExcept(ConvertDiscountSumsToIseDiscountsUpgrade.class);

        assertEquals(0, db.upgrade("upgrade.options.ConvertDiscountSumsToIseDiscountsUpgrade.ItemSaleEventDiscount=" + options));
        assertEquals(3L, db.value("SELECT count(*) FROM ItemSaleEventDiscount"));
        // MULTI_TRANSACTIONS commits per month that has rows (January, March, May), giving 3;
        // REMAIN_INDEXES keeps everything in 1 transaction.
        assertEquals(transactions, db.value("SELECT count(DISTINCT tx) FROM probe"));
        assertEquals("upg_ix_itemsaleeventdiscount_itemsaleeventid", db.value("SELECT string_agg(DISTINCT idx, ' | ') FROM probe"));
        // The script's itemSaleEventId index is gone afterwards, leaving the table with no index
        // at all.
        assertNull(db.value("SELECT indexname FROM pg_indexes WHERE tablename = 'itemsaleeventdiscount'"));
    }
}
