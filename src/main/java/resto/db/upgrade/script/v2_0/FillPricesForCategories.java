/*
 * Makes sure PriceListItem and TreeMenuChangeDocumentItem both have a pricesForCategories ntext
 * column, and fills empty cells with an empty root element.
 */
package resto.db.upgrade.script.v2_0;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class FillPricesForCategories extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        updateTable("PriceListItem");
        updateTable("TreeMenuChangeDocumentItem");
    }

    private void updateTable(String tableName) {
        DBUtil.createColumnIfNotExists(getConnection(), tableName, "pricesForCategories", "ntext");
        // Only NULL cells are filled, so values that are already there are kept and running the
        // script again changes nothing.
        DBUtil.execute(getConnection(), String.format("UPDATE %s SET pricesForCategories = '<r></r>' WHERE pricesForCategories IS NULL", tableName));
    }
}
