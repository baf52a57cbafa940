/*
 * Builds PriceTableAllIncomeItem, a history of incoming goods per store and product taken from
 * AccountingTransaction, and gives each row an end of validity. runUpgradeScript first renames the
 * older income table when needed, then empties and creates or alters the target table. A month
 * splitter then calls processBatch, which inserts one aggregated row per date, product and store.
 * The chaining of dateTo runs only after every month is loaded, because a row's successor may come
 * from a later month. Rows without a successor get a far-future end.
 */
package resto.db.upgrade.script.v8_1;

import java.time.LocalDate;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.splitters.PeriodBatchProcessor;
import resto.db.splitters.QuerySplitterByMonths;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.utils.Pair;

@AcceleratedUpgrade(
    table = "PriceTableAllIncomeItem",
    dateColumn = "",
    columnsUpdater = false
)
public class CreatePriceTableAllIncomesUpgrade extends UpgradeScript implements PeriodBatchProcessor {

    @Override
    public void runUpgradeScript() throws Exception {
        // The rename runs only while the old name exists and the new one does not, so running the
        // script again does not clash with an already renamed table.
        if (DBUtil.tableExists(getConnection(), "PriceTableIncomeItem") &&
                !DBUtil.tableExists(getConnection(), "PriceTableInvoiceIncomeItem")) {
            DBUtil.renameTable(getConnection(), "PriceTableIncomeItem", "PriceTableInvoiceIncomeItem");
        }

        // Emptying the table first means a rerun rebuilds all rows instead of adding duplicates
        // beside the earlier ones.
        DBUtil.truncateTableIfExists(getConnection(), "PriceTableAllIncomeItem");

        String guidType = DBUtil.getGuidTypeName(getConnection());
        String dateTimeType = DBUtil.getDateTimeTypeName(getConnection());
        String numericType = DBUtil.getNumericTypeWithPrecision(getConnection());

        // processBatch fills only id, revision, dateCreated, dateFrom, store, product and the two
        // value columns. dateTo stays null until the final updates, and the remaining audit
        // columns stay null.
        DBUtil.createOrAlterTable(getConnection(), "PriceTableAllIncomeItem",
            Pair.create("id", guidType + " NOT NULL"),
            Pair.create("revision", "int NOT NULL"),
            Pair.create("lastModifyNode", guidType),
            Pair.create("dateCreated", dateTimeType),
            Pair.create("userCreated", guidType),
            Pair.create("dateFrom", dateTimeType + " NOT NULL"),
            Pair.create("dateTo", dateTimeType),
            Pair.create("dateModified", dateTimeType),
            Pair.create("userModified", guidType),
            Pair.create("product", guidType + " NOT NULL"),
            Pair.create("store", guidType + " NOT NULL"),
            Pair.create("value_amount", numericType + " NOT NULL"),
            Pair.create("value_sum", numericType + " NOT NULL")
        );

        // Each processBatch call gets a month range, which it applies as a half-open filter on
        // AccountingTransaction.date.
        new QuerySplitterByMonths("AccountingTransaction", "date", "PriceTableAllIncomeItem", this)
            .splitAndProcess(getConnection(), this);

        // For each row, takes the smallest dateFrom among the other rows of the same store and
        // product that start later, and uses it as dateTo. Example: rows starting on days 5, 10
        // and 34 get dateTo 10 and 34. The day-34 row matches nothing and keeps a null dateTo.
        executeUpdate(
            "UPDATE PriceTableAllIncomeItem                                                      \n" +
            "   SET dateTo = nextDateFrom                                                        \n" +
            "  FROM (SELECT ptii.id ptiiId                                                       \n" +
            "             , ptii.store                                                           \n" +
            "             , ptii.product                                                         \n" +
            "             , ptii.dateFrom                                                        \n" +
            "             , ptii.dateTo                                                          \n" +
            "             , MIN(ptiiNext.dateFrom) nextDateFrom                                  \n" +
            "          FROM PriceTableAllIncomeItem ptii                                         \n" +
            "          JOIN PriceTableAllIncomeItem ptiiNext ON (ptii.id <> ptiiNext.id          \n" +
            "                                                AND ptii.store = ptiiNext.store     \n" +
            "                                                AND ptii.product = ptiiNext.product \n" +
            "                                                )                                   \n" +
            "         WHERE ptii.dateFrom < ptiiNext.dateFrom                                    \n" +
            "      GROUP BY ptii.id                                                              \n" +
            "             , ptii.store                                                           \n" +
            "             , ptii.product                                                         \n" +
            "             , ptii.dateFrom                                                        \n" +
            "             , ptii.dateTo                                                          \n" +
            "       ) t                                                                          \n" +
            "  WHERE PriceTableAllIncomeItem.id = ptiiId;                                        \n"
        );

        // Only the latest row of each store and product is still null here after the chaining, and
        // it gets the fixed far-future end.
        executeUpdate("UPDATE PriceTableAllIncomeItem SET dateTo = '2500-01-01 00:00:00' WHERE dateTo IS NULL");
    }

    @Override
    public void processBatch(@NotNull LocalDate dateFromInclusive, @NotNull LocalDate dateToExclusive) {
        // The id expression is supplied by the database, so each inserted row gets a new GUID
        // generated on the server.
        String newIdFunction = DBUtil.getGuidNewIdFunction(getConnection());
        // Transactions of the listed types are grouped by date, receiving product and receiving
        // account, and the account becomes store. Several transactions sharing all three collapse
        // into one row with summed amount and sum. COALESCE turns an all-null sum into 0 because
        // both value columns are NOT NULL. revision is the DBVersion revision plus one.
        new QueryBuilder(
            "INSERT INTO PriceTableAllIncomeItem (                                       \n" +
            "            id                                                              \n" +
            "          , revision                                                        \n" +
            "          , dateCreated                                                     \n" +
            "          , dateFrom                                                        \n" +
            "          , store                                                           \n" +
            "          , product                                                         \n" +
            "          , value_amount                                                    \n" +
            "          , value_sum                                                       \n" +
            "            )                                                               \n" +
            "     SELECT " + newIdFunction + "                                           \n" +
            "          , (SELECT revision + 1 FROM DBVersion)                            \n" +
            "          , CURRENT_TIMESTAMP                                               \n" +
            "          , date                                                            \n" +
            "          , to_account                                                      \n" +
            "          , to_product                                                      \n" +
            "          , COALESCE(SUM(to_amount), 0)                                     \n" +
            "          , COALESCE(SUM(sum), 0)                                           \n" +
            "       FROM AccountingTransaction                                           \n" +
            "      WHERE type in ('INVOIC', 'IRINV', 'TRNSF', 'TRANS', 'PROD','DASMBL') \n" +
            "        AND date >= ?                                                       \n" +
            "        AND date < ?                                                        \n" +
            "   GROUP BY date, to_product, to_account                                    \n" +
            "   ORDER BY date;                                                           \n",
            dateFromInclusive, dateToExclusive
        ).execute(getConnection());
    }
}
