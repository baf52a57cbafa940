package resto.db.upgrade.script.v1_4;

import java.sql.Connection;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

/**
 * Исправить включаемые строки в документах внесения изменений в меню, у которых newPrice == null,
 * проставив им newPrice = 0.
 */
public class FixTreeMenuChangeDocumentItems extends UpgradeScript {
    @Override public void runUpgradeScript() throws Exception {
        final Connection connection = getConnection();
        // Without the table there is nothing to fix; only included rows with a null price become
        // 0.
        if (DBUtil.tableExists(connection, "TreeMenuChangeDocumentItem"))
            executeUpdate(new QueryBuilder(
                    "update TreeMenuChangeDocumentItem set newPrice=0 where including=1 and newPrice is null"));
    }
}
