/*
 * Drops the price list snapshot item table named below when it is present. The existence check
 * lets the script run on databases that never had it.
 */
package resto.db.upgrade.script.v4_3;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class DropIikoNetPriceListSnapshotItemUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (DBUtil.tableExists(getConnection(), "IikoNetPriceListSnapshotItem")) {
            DBUtil.dropTable(getConnection(), "IikoNetPriceListSnapshotItem");
        }
    }
}
