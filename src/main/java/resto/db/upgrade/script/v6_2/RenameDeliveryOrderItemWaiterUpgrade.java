/*
 * Renames the waiterId column of DeliveryOrderItem to waiter through the helper's if-exists
 * variant.
 */
package resto.db.upgrade.script.v6_2;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class RenameDeliveryOrderItemWaiterUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        DBUtil.renameColumnIfExists(getConnection(), "DeliveryOrderItem", "waiterId", "waiter");
    }

}
