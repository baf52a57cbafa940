/*
 * Renames the ItemSaleEvent table's operationalDayClosed column to processed with a single
 * DBUtil.renameColumn call.
 */
package resto.db.upgrade.script.v1_4;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class RenameItemSaleEventODClosed2Processed extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        DBUtil.renameColumn(getConnection(), "ItemSaleEvent", "operationalDayClosed", "processed");
    }
}
