/*
 * Sets the terminalId column type to uniqueidentifier in both the AbstractDeliveryOrder and
 * DeliveryOrder tables, passing true as the last argument for each call.
 */
package resto.db.upgrade.script.v2_3;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class ChangeDeliveryOrderTerminalIdColumn extends UpgradeScript
{
    @Override
    public void runUpgradeScript() throws Exception
    {
        DBUtil.alterColumnIfExists(getConnection(), "AbstractDeliveryOrder", "terminalId", "uniqueidentifier", true);
        DBUtil.alterColumnIfExists(getConnection(), "DeliveryOrder", "terminalId", "uniqueidentifier", true);
    }
}
