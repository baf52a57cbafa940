/*
 * Widens the counteragent code, address and name columns of Customer to nvarchar(4000). Each
 * column is altered only if it exists, and the whole step is skipped when Customer is missing.
 */
package resto.db.upgrade.script.v2_5;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class ChangeCustomerCounteragentFieldsLength extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {

        if (DBUtil.tableExists(getConnection(), "Customer")) {
            DBUtil.alterColumnIfExists(getConnection(), "Customer", "counteragentCode", "nvarchar(4000)", true);
            DBUtil.alterColumnIfExists(getConnection(), "Customer", "counteragentAddress", "nvarchar(4000)", true);
            DBUtil.alterColumnIfExists(getConnection(), "Customer", "counteragentName", "nvarchar(4000)", true);
        }
    }
}
