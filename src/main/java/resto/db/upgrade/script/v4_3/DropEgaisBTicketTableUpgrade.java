/*
 * Drops the EgaisBTicket table if it exists, and leaves a database without it as it is.
 */
package resto.db.upgrade.script.v4_3;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class DropEgaisBTicketTableUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (DBUtil.tableExists(getConnection(), "EgaisBTicket")) {
            DBUtil.dropTable(getConnection(), "EgaisBTicket");
        }
    }
}
