/*
 * If the IikoNetExchangeEvent table exists, changes its lastImportedRevision column to bigint. If
 * the table is missing, the script does nothing.
 */
package resto.db.upgrade.script.v8_9;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class ChangeIikoNetExchangeEventRevisionColumnUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        String tableName = "IikoNetExchangeEvent";
        if (DBUtil.tableExists(getConnection(), tableName)) {
            DBUtil.alterColumnIfExists(getConnection(), tableName, "lastImportedRevision", "bigint", false);
        }
    }
}
