/*
 * Adds a tinyint isSelfService column to AbstractDeliveryOrder, creating it nullable first, and
 * marks every existing order as not self-service.
 */
package resto.db.upgrade.script.v3_3;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddDeliveryOrderIsSelfServiceField extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "AbstractDeliveryOrder")) {
            return;
        }
        if (!DBUtil.columnExists(getConnection(), "AbstractDeliveryOrder", "isSelfService")) {
            DBUtil.createNullableColumn(getConnection(), "AbstractDeliveryOrder", "isSelfService", "tinyint");
        }
        // Every row gets 0 before alterColumnIfExists redefines the column, so no null values
        // remain. This also happens when the column was already present.
        DBUtil.execute(getConnection(), "update AbstractDeliveryOrder set isSelfService = 0");
        DBUtil.alterColumnIfExists(getConnection(), "AbstractDeliveryOrder", "isSelfService", "tinyint", true);
    }
}
