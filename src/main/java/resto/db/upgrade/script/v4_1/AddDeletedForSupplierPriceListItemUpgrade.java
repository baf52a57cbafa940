/*
 * Fills the deleted column of SupplierPriceListItem with false, taking both the boolean column
 * type name and the literal for false from the current connection instead of writing them into the
 * SQL.
 */
package resto.db.upgrade.script.v4_1;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddDeletedForSupplierPriceListItemUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        final String booleanType = DBUtil.getBooleanTypeName(getConnection());
        final String booleanFalse = DBUtil.getBooleanValue(getConnection(), false);
        DBUtil.fillColumn(getConnection(), "SupplierPriceListItem", "deleted", booleanType, false, booleanFalse);
    }
}
