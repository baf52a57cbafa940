/*
 * Drops the isCustomerAuthorizedInIikoNet column from AbstractDeliveryOrder. The table check and
 * the IfExists drop let the script run where either is absent.
 */
package resto.db.upgrade.script.v7_2;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class DeleteAbstractDeliveryOrderIsCustomerAuthorizedInIikoNetUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (DBUtil.tableExists(getConnection(), "AbstractDeliveryOrder")) {
            DBUtil.dropColumnIfExists(getConnection(), "AbstractDeliveryOrder", "isCustomerAuthorizedInIikoNet");
        }
    }
}
