/*
 * Adds a GUID-typed movedFromDeliveryId column to AbstractDeliveryOrder and to Delivery. Each
 * table is handled only if it exists, so a missing table does not stop the script.
 */
package resto.db.upgrade.script.v8_6;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddDeliveryMovedFromDeliveryIdUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (DBUtil.tableExists(getConnection(), "AbstractDeliveryOrder")) {
            DBUtil.createColumnIfNotExists(getConnection(), "AbstractDeliveryOrder", "movedFromDeliveryId", DBUtil.getGuidTypeName(getConnection()));
        }

        if (DBUtil.tableExists(getConnection(), "Delivery")) {
            DBUtil.createColumnIfNotExists(getConnection(), "Delivery", "movedFromDeliveryId", DBUtil.getGuidTypeName(getConnection()));
        }
    }
}
