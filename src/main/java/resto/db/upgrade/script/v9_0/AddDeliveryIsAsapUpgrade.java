/*
 * Adds a boolean isAsap column to AbstractDeliveryOrder and to Delivery, each only if that table
 * exists. DBUtil gives the column type name that matches the connected database.
 */
package resto.db.upgrade.script.v9_0;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Возможность отметить заказ срочным
 */
public class AddDeliveryIsAsapUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        for (String tableName : new String[] { "AbstractDeliveryOrder", "Delivery" }) {
            if (DBUtil.tableExists(getConnection(), tableName)) {
                DBUtil.createColumnIfNotExists(getConnection(), tableName, "isAsap", DBUtil.getBooleanTypeName(getConnection()));
            }
        }
    }
}
