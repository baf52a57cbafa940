/*
 * Adds a date-time packedTime column to AbstractDeliveryOrder and to Delivery. Any table that is
 * absent, and any column that already exists, is skipped. DBUtil gives the type name that matches
 * the connected database.
 */
package resto.db.upgrade.script.v9_0;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Возможность отметить в заказе время упаковки.
 */
public class AddDeliveryPackedTimeUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        for (String tableName : new String[] { "AbstractDeliveryOrder", "Delivery" }) {
            if (DBUtil.tableExists(getConnection(), tableName)) {
                DBUtil.createColumnIfNotExists(getConnection(), tableName, "packedTime", DBUtil.getDateTimeTypeName(getConnection()));
            }
        }
    }
}
