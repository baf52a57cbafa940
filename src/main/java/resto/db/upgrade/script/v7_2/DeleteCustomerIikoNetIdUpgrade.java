/*
 * Drops the iikoNetInfo_iikoNetId column from Customer, doing nothing when the table or column is
 * absent, so a repeat run changes nothing.
 */
package resto.db.upgrade.script.v7_2;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class DeleteCustomerIikoNetIdUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (DBUtil.tableExists(getConnection(), "Customer")) {
            DBUtil.dropColumnIfExists(getConnection(), "Customer", "iikoNetInfo_iikoNetId");
        }
    }
}
