/*
 * Adds the GUID columns movedFromTerminalGroupId and movedToTerminalGroupId to whichever of
 * AbstractDeliveryOrder and Delivery exist.
 */
package resto.db.upgrade.script.v8_6;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddDeliveryMovedFromTerminalGroupIdUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // The GUID type name depends on the connected database. It is fetched once and used for
        // all four column creations.
        final String guidType = DBUtil.getGuidTypeName(getConnection());

        if (DBUtil.tableExists(getConnection(), "AbstractDeliveryOrder")) {
            DBUtil.createColumnIfNotExists(getConnection(), "AbstractDeliveryOrder", "movedFromTerminalGroupId", guidType);
            DBUtil.createColumnIfNotExists(getConnection(), "AbstractDeliveryOrder", "movedToTerminalGroupId", guidType);
        }

        if (DBUtil.tableExists(getConnection(), "Delivery")) {
            DBUtil.createColumnIfNotExists(getConnection(), "Delivery", "movedFromTerminalGroupId", guidType);
            DBUtil.createColumnIfNotExists(getConnection(), "Delivery", "movedToTerminalGroupId", guidType);
        }
    }
}
