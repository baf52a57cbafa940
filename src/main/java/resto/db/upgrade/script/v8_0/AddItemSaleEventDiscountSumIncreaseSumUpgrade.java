/*
 * Fills per-line discount and surcharge totals in ItemSaleEvent. It ensures the increase column
 * exists, checks that ItemSaleEventDiscount has the needed columns, and aggregates that table per
 * itemSaleEventId into a temporary table, which is dropped afterwards even on failure. Two
 * ColumnsUpdater passes follow: the first replaces nulls in the compared columns with 0, and the
 * second computes discountSum and increaseSum. Those sums come from the aggregate when an event
 * has discount rows, and otherwise from the event's own discount, increase and sum columns,
 * rounded to the money precision read from Corporation.
 */
package resto.db.upgrade.script.v8_0;

import resto.db.DBUtil;
import resto.db.TableIndex;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.properties.UpgradeOptions;
import resto.db.upgrade.updaters.ColumnsUpdater;
import resto.utils.Pair;

/**
 * The annotation supplies the table, its date column and an id index to the accelerated upgrade
 * mechanism; columnsUpdater = true goes with the ColumnsUpdater passes in doUpdate.
 */
@AcceleratedUpgrade(
        table = "ItemSaleEvent",
        dateColumn = "date",
        columnsUpdater = true,
        indexes = @TableIndex(columnNames = {"id"}))
public class AddItemSaleEventDiscountSumIncreaseSumUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() {
        // Type names come from the connection's database: guidType types the temporary key column
        // and numericType every sum column.
        String guidType = DBUtil.getGuidTypeName(getConnection());
        String numericType = DBUtil.getNumericTypeWithPrecision(getConnection());

        // The CASE expressions in doUpdate read increase, so the column must exist before doUpdate
        // runs.
        if (!DBUtil.columnExists(getConnection(), "ItemSaleEvent", "increase")) {
            DBUtil.createOrAlterColumn(
                getConnection(),
                "ItemSaleEvent",
                "increase",
                numericType,
                true);
        }

        // This check runs before any temporary table is created, and the message names the work
        // that cannot be done without these columns.
        DBUtil.assertTableAndColumnsExist(
            getConnection(),
            "Cannot fill discountSum and increaseSum columns in ItemSaleEvent",
            "ItemSaleEventDiscount",
            "discountSum", "increaseSum", "itemSaleEventId");

        // Dropping before creating means a temporary table left over from an earlier interrupted
        // run does not block this one.
        DBUtil.dropAndCreateTable(
            getConnection(),
            "ItemSaleEventDiscount_TempUpgrade",
            Pair.create("itemSaleEventId", guidType),
            Pair.create("discountSum", numericType),
            Pair.create("increaseSum", numericType));

        // The finally block removes the temporary table whether doUpdate succeeds or throws.
        try {
            doUpdate(numericType);
        } finally {
            DBUtil.dropTableIfExists(getConnection(), "ItemSaleEventDiscount_TempUpgrade");
        }
    }

    // The steps run in order: aggregate into the temporary table, index it, zero the null inputs,
    // read the money precision, then compute the two sums. The zeroing pass must come before the
    // second pass, because its CASE tests compare those columns with 0.
    private void doUpdate(String numericType) {
        // Produces one row per event: two discount rows for event E with discountSum 10 and 5 and
        // increaseSum 0 and 2 become (E, 15, 2).
        executeUpdate(
            "INSERT INTO ItemSaleEventDiscount_TempUpgrade (   \n" +
                "            itemSaleEventId                       \n" +
                "          , discountSum                           \n" +
                "          , increaseSum                           \n" +
                ")                                                 \n" +
                "     SELECT ised.itemSaleEventId                  \n" +
                "          , SUM(ised.discountSum) AS discountSum  \n" +
                "          , SUM(ised.increaseSum) AS increaseSum  \n" +
                "       FROM ItemSaleEventDiscount ised            \n" +
                "   GROUP BY ised.itemSaleEventId                  \n" +
                ";                                                 \n");

        // The index spans all three columns so that the correlated lookups by itemSaleEventId
        // below can be served from it.
        executeUpdate(
            "CREATE INDEX ItemSaleEventDiscount_TempUpgrade_all                               \n" +
            "ON ItemSaleEventDiscount_TempUpgrade(itemSaleEventId, discountSum, increaseSum); \n");

        // Under SQL rules a comparison with NULL is never true, so a null discount or increase
        // would skip every WHEN and fall into the ELSE branch; replacing nulls with 0 first keeps
        // the CASE choice meaningful.
        new ColumnsUpdater(this)
            .updateTable("ItemSaleEvent")
            .column("discount")
                .fillWith("COALESCE(discount, 0)")
            .column("increase")
                .fillWith("COALESCE(increase, 0)")
            .column("dishAmount")
                .fillWith("COALESCE(dishAmount, 0)")
            .column("dishSum")
                .fillWith("COALESCE(dishSum, 0)")
            .column("dishDiscountSum")
                .fillWith("COALESCE(dishDiscountSum, 0)")
            .whereAnyColumnIsNull()
            .run(UpgradeOptions.forSmallUpdatedNumberOfRows());

        // Without a Corporation or a moneyPrecision property, rounding uses 2 decimals; the value
        // binds to the ? placeholder in each fill expression.
        XMLEntity corporation = getXmlDao().tryLoadSingleton("Corporation");
        int moneyPrecision = corporation != null && corporation.tryGetProperty("moneyPrecision") != null
            ? corporation.getProperty("moneyPrecision").getIntValue()
            : 2;

        // Each column first takes the event's aggregated discount-row sum, and otherwise the CASE
        // derives it. With discount 10, increase 0, dishSum 200 and dishDiscountSum 180,
        // discountSum is 20 and increaseSum 0. With discount 0, increase nonzero and
        // dishDiscountSum 220, increaseSum is 20. With both rates 0, a difference whose sign
        // matches dishAmount counts as discount, otherwise as increase: amount 2, sum 200 and
        // discounted 210 give increaseSum 10. With both rates nonzero at precision 2, dishSum 200,
        // discount 10 and dishDiscountSum 190 give discountSum 20.00 and increaseSum 190 + 20.00 -
        // 200 = 10.00.
        new ColumnsUpdater(this)
            .updateTable("ItemSaleEvent")
            .column("discountSum")
                .makeNullable()
                .setType(numericType)
                .fillWith(
                    "                                                                                                                                  \n" +
                    "         COALESCE(                                                                                                                \n" +
                    "           (SELECT discountSum                                                                                                    \n" +
                    "              FROM ItemSaleEventDiscount_TempUpgrade                                                                              \n" +
                    "             WHERE ItemSaleEventDiscount_TempUpgrade.itemSaleEventId = ItemSaleEvent.id)                                          \n" +
                    "           , (CASE WHEN discount  = 0 AND increase  = 0 AND dishSum - dishDiscountSum = 0         THEN 0                          \n" +
                    "                   WHEN discount <> 0 AND increase  = 0                                           THEN dishSum - dishDiscountSum  \n" +
                    "                   WHEN discount  = 0 AND increase <> 0                                           THEN 0                          \n" +
                    "                   WHEN discount  = 0 AND increase  = 0 AND dishDiscountSum = 0 AND dishSum <> 0  THEN 0                          \n" +
                    "                   WHEN discount  = 0 AND increase  = 0 AND dishSum - dishDiscountSum <> 0                                        \n" +
                    "                   THEN CASE WHEN dishAmount < 0 AND dishSum - dishDiscountSum < 0                                                \n" +
                    "                               OR dishAmount > 0 AND dishSum - dishDiscountSum > 0                                                \n" +
                    "                             THEN dishSum - dishDiscountSum                                                                       \n" +
                    "                             ELSE 0                                                                                               \n" +
                    "                        END                                                                                                       \n" +
                    "                   ELSE ROUND(dishSum * discount / 100, ?)                                                                        \n" +
                    "              END)                                                                                                                \n" +
                    "         )                                                                                                                          ",
                    moneyPrecision
                )
            .column("increaseSum")
                .makeNullable()
                .setType(numericType)
                .fillWith(
                        "                                                                                                                                  \n" +
                        "         COALESCE(                                                                                                                \n" +
                        "           (SELECT increaseSum                                                                                                    \n" +
                        "              FROM ItemSaleEventDiscount_TempUpgrade                                                                              \n" +
                        "             WHERE ItemSaleEventDiscount_TempUpgrade.itemSaleEventId = ItemSaleEvent.id)                                          \n" +
                        "           , (CASE WHEN discount  = 0 AND increase  = 0 AND dishSum - dishDiscountSum = 0         THEN 0                          \n" +
                        "                   WHEN discount <> 0 AND increase  = 0                                           THEN 0                          \n" +
                        "                   WHEN discount  = 0 AND increase <> 0                                           THEN dishDiscountSum - dishSum  \n" +
                        "                   WHEN discount  = 0 AND increase  = 0 AND dishDiscountSum = 0 AND dishSum <> 0  THEN 0                          \n" +
                        "                   WHEN discount  = 0 AND increase  = 0 AND dishSum - dishDiscountSum <> 0                                        \n" +
                        "                   THEN CASE WHEN dishAmount < 0 AND dishSum - dishDiscountSum < 0                                                \n" +
                        "                               OR dishAmount > 0 AND dishSum - dishDiscountSum > 0                                                \n" +
                        "                             THEN 0                                                                                               \n" +
                        "                             ELSE dishDiscountSum - dishSum                                                                       \n" +
                        "                        END                                                                                                       \n" +
                        "                   ELSE dishDiscountSum + ROUND(dishSum * discount / 100, ?) - dishSum                                            \n" +
                        "              END)                                                                                                                \n" +
                        "           )                                                                                                                        ",
                        moneyPrecision
                )
            .whereAnyColumnIsNull()
            .run();
    }
}
