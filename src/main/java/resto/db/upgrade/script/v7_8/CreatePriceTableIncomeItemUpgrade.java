/*
 * Rebuilds PriceTableIncomeItem from scratch. It truncates the table and creates or alters it with
 * engine-specific types. It then inserts one row per date, product and store, summed from invoice
 * accounting transactions one month at a time. Next it sets each row's dateTo to the next later
 * dateFrom for the same product and store. Rows with no later row are closed with a far-future
 * date.
 */
package resto.db.upgrade.script.v7_8;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.splitters.QuerySplitterByMonths;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.utils.Pair;

@AcceleratedUpgrade(
        table = "PriceTableIncomeItem",
        dateColumn = "",
        columnsUpdater = false
)
public class CreatePriceTableIncomeItemUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {

        // Truncating before the inserts keeps a re-run from adding a second copy of every row; the
        // IfExists form also covers the first run, when the table is not there yet.
        DBUtil.truncateTableIfExists(getConnection(), "PriceTableIncomeItem");

        // Guid, date-time and numeric type names come from the connection so the column
        // definitions fit the database engine in use.
        String guidTypeName = DBUtil.getGuidTypeName(getConnection());
        String dateTimeTypeName = DBUtil.getDateTimeTypeName(getConnection());
        String numericTypeName = DBUtil.getNumericTypeWithPrecision(getConnection());

        // dateTo is nullable because the inserts leave it empty and the updates below fill it;
        // lastModifyNode, userCreated, dateModified and userModified are also left NULL by the
        // inserts.
        DBUtil.createOrAlterTable(getConnection(), "PriceTableIncomeItem", new Pair[]{
                Pair.create("id", guidTypeName + " NOT NULL"),
                Pair.create("revision", "int NOT NULL"),
                Pair.create("lastModifyNode", guidTypeName),
                Pair.create("dateCreated", dateTimeTypeName),
                Pair.create("userCreated", guidTypeName),

                Pair.create("dateFrom", dateTimeTypeName + " NOT NULL"),
                Pair.create("dateTo", dateTimeTypeName),
                Pair.create("dateModified", dateTimeTypeName),
                Pair.create("userModified", guidTypeName),

                Pair.create("product", guidTypeName + " NOT NULL"),
                Pair.create("store", guidTypeName + " NOT NULL"),
                Pair.create("value_amount", numericTypeName + " NOT NULL"),
                Pair.create("value_sum", numericTypeName + " NOT NULL"),
        });

//      Заполняем таблицу по приходным проводкам помесячно
        String guidNewIdFunction = DBUtil.getGuidNewIdFunction(getConnection());
        // AccountingTransaction is split into month ranges on its date column; each range is
        // half-open, so a transaction exactly at a month start falls only into that month and none
        // is counted twice.
        new QuerySplitterByMonths("AccountingTransaction", "date", "PriceTableIncomeItem", this)
                .splitAndProcess(getConnection(), (dateFromInclusive, dateToExclusive) -> {
                    // Only transactions with dtype PIT and type INVOIC count. The row's store is
                    // to_account, its product is to_product and its dateFrom is the transaction
                    // date. Revision is one above the current DBVersion revision. Example: two
                    // invoices at the same moment for product P into store S, with amounts 2 and 3
                    // and sums 10 and 15, become one row with value_amount 5 and value_sum 25.
                    // Grouping and disjoint months make each (dateFrom, product, store) unique, so
                    // the strict < in the next update finds a single successor.
                    new QueryBuilder("INSERT INTO PriceTableIncomeItem (               \n" +
                            "            id                                   \n" +
                            "          , revision                             \n" +
                            "          , dateCreated                          \n" +
                            "          , dateFrom                             \n" +
                            "          , store                                \n" +
                            "          , product                              \n" +
                            "          , value_amount                         \n" +
                            "          , value_sum                            \n" +
                            "            )                                    \n" +
                            "     SELECT " + guidNewIdFunction + "                \n" +
                            "          , (SELECT revision + 1 FROM DBVersion) \n" +
                            "          , CURRENT_TIMESTAMP                    \n" +
                            "          , date                                 \n" +
                            "          , to_account                           \n" +
                            "          , to_product                           \n" +
                            "          , SUM(to_amount)                       \n" +
                            "          , SUM(sum)                             \n" +
                            "       FROM AccountingTransaction                \n" +
                            "      WHERE ? <= date AND date < ?               \n" +
                            "        AND dtype='PIT'                          \n" +
                            "        AND type='INVOIC'                        \n" +
                            "   GROUP BY date, to_product, to_account         \n" +
                            "   ORDER BY date;                                \n", dateFromInclusive, dateToExclusive)
                            .execute(getConnection());
                });

        /* Для каждой записи dateTo заполняется минимальной dateFrom среди более поздних
           записей с тем же товаром и складом. Записи без более поздних остаются с dateTo = NULL.
        */
        this.executeUpdate("UPDATE PriceTableIncomeItem                                                      \n" +
                "   SET dateTo = nextDateFrom                                                     \n" +
                "  FROM (SELECT ptii.id ptiiId                                                    \n" +
                "             , ptii.store                                                        \n" +
                "             , ptii.product                                                      \n" +
                "             , ptii.dateFrom                                                     \n" +
                "             , ptii.dateTo                                                       \n" +
                "             , MIN(ptiiNext.dateFrom) nextDateFrom                               \n" +
                "          FROM PriceTableIncomeItem ptii                                         \n" +
                "          JOIN PriceTableIncomeItem ptiiNext ON (ptii.id <> ptiiNext.id          \n" +
                "                                             AND ptii.store = ptiiNext.store     \n" +
                "                                             AND ptii.product = ptiiNext.product \n" +
                "                                             )                                   \n" +
                "         WHERE ptii.dateFrom < ptiiNext.dateFrom                                 \n" +
                "      GROUP BY ptii.id                                                           \n" +
                "             , ptii.store                                                        \n" +
                "             , ptii.product                                                      \n" +
                "             , ptii.dateFrom                                                     \n" +
                "             , ptii.dateTo                                                       \n" +
                "       ) t                                                                       \n" +
                "  WHERE PriceTableIncomeItem.id = ptiiId;                                        \n");

        // Example: rows for one store and product dated Jan 5, Feb 1 and Mar 3 get dateTo Feb 1
        // and Mar 3 from the update above. The Mar 3 row has no later row and stays NULL, so it
        // gets this far-future date as an open end.
        this.executeUpdate("UPDATE PriceTableIncomeItem SET dateTo = '2500-01-01 00:00:00' WHERE dateTo IS NULL");
    }

}
