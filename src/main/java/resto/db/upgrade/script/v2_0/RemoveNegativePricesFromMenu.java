/*
 * Sets every negative price to 0 in TreeMenuChangeDocumentItem.newPrice and in
 * PriceListItem.price. Each update runs only if its column exists.
 */
package resto.db.upgrade.script.v2_0;

import java.sql.Connection;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class RemoveNegativePricesFromMenu extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        Connection conn = getConnection();
        // The column check means a schema without the column is skipped instead of making the
        // UPDATE fail.
        if (DBUtil.columnExists(conn, "TreeMenuChangeDocumentItem", "newPrice")) {
            DBUtil.execute(conn, "UPDATE TreeMenuChangeDocumentItem SET newPrice = 0 WHERE newPrice < 0");
        }
        if (DBUtil.columnExists(conn, "PriceListItem", "price")) {
            DBUtil.execute(conn, "UPDATE PriceListItem SET price = 0 WHERE price < 0");
        }
    }
}
