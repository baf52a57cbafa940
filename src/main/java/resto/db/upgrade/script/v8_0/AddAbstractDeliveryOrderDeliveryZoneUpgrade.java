/*
 * Adds a zone character column to the AbstractDeliveryOrder and Delivery tables, handling each
 * table independently.
 */
package resto.db.upgrade.script.v8_0;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Добавляет колонку "zone" в таблицы "AbstractDeliveryOrder" и "Delivery"
 */
public class AddAbstractDeliveryOrderDeliveryZoneUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        // The existence check lets the script run on a schema without this table, and the Delivery
        // step below runs whether or not this one did.
        if (DBUtil.tableExists(getConnection(), "AbstractDeliveryOrder"))
            DBUtil.createColumnIfNotExists(getConnection(), "AbstractDeliveryOrder", "zone", DBUtil.getCharTypeName(getConnection()));

        if (DBUtil.tableExists(getConnection(), "Delivery"))
            DBUtil.createColumnIfNotExists(getConnection(), "Delivery", "zone", DBUtil.getCharTypeName(getConnection()));
    }
}
