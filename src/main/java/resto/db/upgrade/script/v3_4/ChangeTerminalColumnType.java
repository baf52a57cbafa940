/*
 * Only on a chain database with a DeliveryTerminal table, changes that table's terminal column to
 * uniqueidentifier if the column exists.
 */
package resto.db.upgrade.script.v3_4;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/*
 * В DeliveryTerminal поле terminal изменить на uniqueidentifier
 */
public class ChangeTerminalColumnType  extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (isChain() && DBUtil.tableExists(getConnection(), "DeliveryTerminal")) {
            DBUtil.alterColumnIfExists(getConnection(), "DeliveryTerminal", "terminal", "uniqueidentifier", true);
        }
    }
}
