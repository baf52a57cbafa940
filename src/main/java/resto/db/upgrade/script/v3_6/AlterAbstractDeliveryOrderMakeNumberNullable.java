/*
 * If the AbstractDeliveryOrder table exists, alters its deliveryNumber column to nvarchar(255),
 * passing false as the final flag. Otherwise it returns without change.
 */
package resto.db.upgrade.script.v3_6;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AlterAbstractDeliveryOrderMakeNumberNullable extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "AbstractDeliveryOrder"))
            return;

        DBUtil.alterColumnIfExists(getConnection(), "AbstractDeliveryOrder", "deliveryNumber", "nvarchar(255)", false);
    }
}
