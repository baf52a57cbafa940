/*
 * Drops isCustomerAuthorizedInIikoNet from Delivery. The work is skipped when the table is
 * missing, and the IfExists call covers a missing column.
 */
package resto.db.upgrade.script.v7_2;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class DeleteDeliveryIsCustomerAuthorizedInIikoNetUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (DBUtil.tableExists(getConnection(), "Delivery")) {
            DBUtil.dropColumnIfExists(getConnection(), "Delivery", "isCustomerAuthorizedInIikoNet");
        }
    }
}
