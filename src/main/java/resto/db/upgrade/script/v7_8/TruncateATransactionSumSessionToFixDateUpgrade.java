/*
 * Empties the ATransactionSumSession table when it exists and changes nothing else.
 */
package resto.db.upgrade.script.v7_8;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class TruncateATransactionSumSessionToFixDateUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        DBUtil.truncateTableIfExists(getConnection(), "ATransactionSumSession");
    }
}
