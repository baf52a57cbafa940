/*
 * Empties the EgaisTransactionPart table when it exists, deleting every row while keeping the
 * table itself.
 */
package resto.db.upgrade.script.v7_9;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class TruncateEgaisTransactionPartToValidateAllUpgrade extends UpgradeScript
{
    @Override
    public void runUpgradeScript() throws Exception {
        DBUtil.truncateTableIfExists(getConnection(), "EgaisTransactionPart");
    }
}
