/*
 * Moves the discount link from delivery orders onto the discounts. Each DeliveryDiscount gets a
 * deliveryOrder_id naming its order and takes over that order's discountOrIncreaseSum, then both
 * old columns are dropped from AbstractDeliveryOrder. The script returns early unless both tables
 * and both source columns exist, so once the columns are dropped a rerun does nothing. The steps
 * must run in this order: add the target columns, remove discounts no order points to, copy values
 * through the join, then adjust the new column and drop the sources.
 */
package resto.db.upgrade.script.v5_1;

import org.intellij.lang.annotations.Language;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AbstractDeliveryOrderMultiDiscountsUpgrade extends UpgradeScript {

    /**
     * Orphan discounts match no row in the join below and would stay without an order, so they are
     * removed before the copy.
     */
    @Language("SQL")
    private static final String DELETE_DISCOUNTS_WITHOUT_DELIVERY =
            "DELETE FROM DeliveryDiscount " +
                    "WHERE NOT EXISTS (SELECT 1 FROM AbstractDeliveryOrder WHERE discountId = DeliveryDiscount.id)";

    /**
     * Copies each order's id and sum onto the discount whose id is that order's discountId,
     * joining through a derived table named temp.
     */
    @Language("SQL")
    private static final String UPDATE_DISCOUNT_ID = "" +
            "UPDATE DeliveryDiscount                                                                                                            \n" +
            "SET    deliveryOrder_id = temp.DeliveryId, discountOrIncreaseSum = temp.DiscountOrIncreaseSum                                      \n" +
            "FROM   (SELECT ado.id DeliveryId, ado.discountOrIncreaseSum DiscountOrIncreaseSum, discount.id DiscountId                          \n" +
            "        FROM AbstractDeliveryOrder as ado                                                                                          \n" +
            "        JOIN DeliveryDiscount as discount                                                                                          \n" +
            "        ON ado.discountId = discount.id) temp                                                                                      \n" +
            "WHERE   DeliveryDiscount.id = temp.DiscountId";

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "AbstractDeliveryOrder")
                || !DBUtil.tableExists(getConnection(), "DeliveryDiscount")) {
            return;
        }
        String guidTypeName = DBUtil.getGuidTypeName(getConnection());
        if (!DBUtil.columnExists(getConnection(), "AbstractDeliveryOrder", "discountId")
                || !DBUtil.columnExists(getConnection(), "AbstractDeliveryOrder", "discountOrIncreaseSum")) {
            return;
        }
        // The new column is added before the UPDATE, because the UPDATE writes into it.
        DBUtil.createColumn(getConnection(), "DeliveryDiscount", "deliveryOrder_id", guidTypeName, true);
        String numericTypeWithPrecision = DBUtil.getNumericTypeWithPrecision(getConnection());
        // Called with "0" so every existing row has a value before the copy overwrites the rows
        // that belong to an order.
        DBUtil.fillColumn(getConnection(), "DeliveryDiscount", "discountOrIncreaseSum", numericTypeWithPrecision, false, "0");
        executeUpdate(DELETE_DISCOUNTS_WITHOUT_DELIVERY);
        executeUpdate(UPDATE_DISCOUNT_ID);
        DBUtil.alterColumnIfExists(getConnection(), "DeliveryDiscount", "deliveryOrder_id", guidTypeName, true);
        // Dropping comes last because the UPDATE above reads both of these columns.
        DBUtil.dropColumn(getConnection(), "AbstractDeliveryOrder", "discountId");
        DBUtil.dropColumn(getConnection(), "AbstractDeliveryOrder", "discountOrIncreaseSum");
    }
}
