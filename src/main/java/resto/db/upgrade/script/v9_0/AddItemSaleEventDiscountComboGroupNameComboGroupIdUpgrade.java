/*
 * Adds comboGroupName and comboGroupId columns to ItemSaleEventDiscount, using the char and GUID
 * type names that DBUtil gives for the connected database. Each column is added only if it is
 * missing.
 */
package resto.db.upgrade.script.v9_0;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddItemSaleEventDiscountComboGroupNameComboGroupIdUpgrade extends UpgradeScript  {

    @Override
    public void runUpgradeScript() throws Exception {
        String tableName = "ItemSaleEventDiscount";
        // If the table is missing, the script stops before it looks up any type names.
        if (!DBUtil.tableExists(this.getConnection(), tableName)) {
            return;
        }

        String charType = DBUtil.getCharTypeName(getConnection());
        String guidType = DBUtil.getGuidTypeName(getConnection());

        DBUtil.createColumnIfNotExists(this.getConnection(), tableName, "comboGroupName", charType);
        DBUtil.createColumnIfNotExists(this.getConnection(), tableName, "comboGroupId", guidType);
    }
}
