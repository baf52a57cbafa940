/*
 * Renames the movedDeliveryId column to movedToDeliveryId in the AbstractDeliveryOrder and
 * Delivery tables, one DBUtil call per table on the script's connection.
 */
package resto.db.upgrade.script.v8_6;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class RenameMovedDeliveryIdToMovedToDeliveryIdUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        DBUtil.renameColumnIfExists(getConnection(), "AbstractDeliveryOrder", "movedDeliveryId", "movedToDeliveryId");
        DBUtil.renameColumnIfExists(getConnection(), "Delivery", "movedDeliveryId", "movedToDeliveryId");
    }

}
