/*
 * Drops the ATransactionSum and ATransactionBalance tables when present; each existence check
 * keeps the script from failing on a database where that table is already gone.
 */
package resto.db.upgrade.script.v5_5;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class RebuildATransactionSumAndBalanceUpgrade extends UpgradeScript {
    @Override public void runUpgradeScript() throws Exception {
        if (DBUtil.tableExists(getConnection(), "ATransactionSum"    )) DBUtil.dropTable(getConnection(), "ATransactionSum"    );
        if (DBUtil.tableExists(getConnection(), "ATransactionBalance")) DBUtil.dropTable(getConnection(), "ATransactionBalance");
    }


}
