/*
 * Adds a tinyint isSelfService column to Delivery and marks every existing delivery as not
 * self-service.
 */
package resto.db.upgrade.script.v3_3;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddDeliveryIsSelfServiceField extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "Delivery")) {
            return;
        }
        if (!DBUtil.columnExists(getConnection(), "Delivery", "isSelfService")) {
            DBUtil.createNullableColumn(getConnection(), "Delivery", "isSelfService", "tinyint");
        }
        // Filling 0 first leaves no null rows before alterColumnIfExists redefines the column. The
        // update runs even when the column already existed.
        DBUtil.execute(getConnection(), "update Delivery set isSelfService = 0");
        DBUtil.alterColumnIfExists(getConnection(), "Delivery", "isSelfService", "tinyint", true);
    }
}
