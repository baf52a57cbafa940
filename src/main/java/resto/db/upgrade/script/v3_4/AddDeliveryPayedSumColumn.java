/*
 * Adds a payedSum column of the database's precision numeric type to Delivery, leaving an existing
 * column alone; a missing table ends the script silently.
 */
package resto.db.upgrade.script.v3_4;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddDeliveryPayedSumColumn extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "Delivery")) {
            return;
        }

        final String numericType = DBUtil.getNumericTypeWithPrecision(getConnection());
        DBUtil.createColumnIfNotExists(getConnection(), "Delivery", "payedSum", numericType);
    }
}
