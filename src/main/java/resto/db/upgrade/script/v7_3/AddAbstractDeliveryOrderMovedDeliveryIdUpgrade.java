/*
 * Adds a movedDeliveryId column of the database's GUID type to the AbstractDeliveryOrder and
 * Delivery tables, through DBUtil.createOrAlterColumn, with each table handled only when it
 * exists, so a database with one, both or neither table gets through the upgrade.
 */
package resto.db.upgrade.script.v7_3;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddAbstractDeliveryOrderMovedDeliveryIdUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (DBUtil.tableExists(getConnection(), "AbstractDeliveryOrder")) {
            DBUtil.createOrAlterColumn(getConnection(), "AbstractDeliveryOrder", "movedDeliveryId",
                    DBUtil.getGuidTypeName(getConnection()), true);
        }

        if (DBUtil.tableExists(getConnection(), "Delivery")) {
            DBUtil.createOrAlterColumn(getConnection(), "Delivery", "movedDeliveryId",
                    DBUtil.getGuidTypeName(getConnection()), true);
        }
    }
}
