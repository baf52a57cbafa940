/*
 * Adds a nullable waiterId column of the database's GUID type to DeliveryOrderItem, and does
 * nothing when that table is absent.
 */
package resto.db.upgrade.script.v4_3;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddDeliveryOrderItemWaiterIdColumn extends UpgradeScript {
    private static final String DELIVERY_ORDER_ITEM_TABLE = "DeliveryOrderItem";
    private static final String WAITER_ID_COLUMN = "waiterId";

    @Override
    public void runUpgradeScript() throws Exception {
        // Without the table there is nothing to extend, so the script returns before asking for
        // the GUID type.
        if (!DBUtil.tableExists(getConnection(), DELIVERY_ORDER_ITEM_TABLE)) {
            return;
        }
        String guidType = DBUtil.getGuidTypeName(getConnection());
        DBUtil.createNullableColumn(getConnection(), DELIVERY_ORDER_ITEM_TABLE, WAITER_ID_COLUMN, guidType);
    }
}
