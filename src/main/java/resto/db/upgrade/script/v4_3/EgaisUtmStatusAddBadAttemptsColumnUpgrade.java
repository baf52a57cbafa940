/*
 * Adds the int column badAttemptsToProcessRequest to UtmDocumentStatus through DBUtil.fillColumn,
 * filling it with "0".
 */
package resto.db.upgrade.script.v4_3;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class EgaisUtmStatusAddBadAttemptsColumnUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        DBUtil.fillColumn(getConnection(), "UtmDocumentStatus", "badAttemptsToProcessRequest", "int", false, "0");
    }
}
