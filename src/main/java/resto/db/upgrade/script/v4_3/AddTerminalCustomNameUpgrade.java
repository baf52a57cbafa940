/*
 * Adds a customName column of the database's character type to DeliveryTerminal through
 * DBUtil.fillColumn, with the quoted SQL literal '' as the fill value.
 */
package resto.db.upgrade.script.v4_3;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddTerminalCustomNameUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        String charType = DBUtil.getCharTypeName(getConnection());
        DBUtil.fillColumn(getConnection(), "DeliveryTerminal", "customName", charType, false, "''");
    }
}
