/*
 * Adds an isPrepay column to DeliveryPaymentItem and fills existing rows with 0, but only when the
 * table exists and the column does not yet.
 */
package resto.db.upgrade.script.v3_9;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

public class AddIsPrepayColumnToDeliveryPaymentItemUpgrade extends UpgradeScript {

    private static final String SET_PREPAY_TO_FALSE = "UPDATE DeliveryPaymentItem SET isPrepay = 0";

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "DeliveryPaymentItem")) return;

        if (!DBUtil.columnExists(getConnection(), "DeliveryPaymentItem", "isPrepay")) {
            // Existing rows are set to 0 between creating the nullable column and altering it, so
            // the alteration runs over rows that already hold a value.
            DBUtil.createNullableColumn(getConnection(), "DeliveryPaymentItem", "isPrepay", "tinyint");
            new QueryBuilder(SET_PREPAY_TO_FALSE).execute(getConnection());
            DBUtil.alterColumnIfExists(getConnection(), "DeliveryPaymentItem", "isPrepay", "tinyint", true);
        }
    }

}
