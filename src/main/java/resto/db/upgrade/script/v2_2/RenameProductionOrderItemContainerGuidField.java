/*
 * Renames ProductionOrderItem.containerGuid to containerId when the old column is present. An
 * existing containerId column is first dropped, with a warning, so the rename has a free target.
 * If containerGuid is already gone nothing happens, so a second run changes nothing.
 */
package resto.db.upgrade.script.v2_2;

import java.sql.Connection;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class RenameProductionOrderItemContainerGuidField extends UpgradeScript {

    final private static String OLD_COLUMN_NAME = "containerGuid";
    final private static String NEW_COLUMN_NAME = "containerId";

    @Override
    public void runUpgradeScript() throws Exception {
        Connection connection = getConnection();
        final String tableName = "ProductionOrderItem";
        final String oldColumnName = OLD_COLUMN_NAME;
        final String newColumnName = NEW_COLUMN_NAME;
        if(DBUtil.columnExists(connection, tableName, oldColumnName)) {
            if(DBUtil.columnExists(connection, tableName, newColumnName)){
                log().warn.format("Column %s.%s dropped.", tableName, newColumnName);
                // Any data already stored under containerId is lost here.
                DBUtil.dropColumn(connection, tableName, newColumnName);
            }
            DBUtil.renameColumn(connection, tableName, oldColumnName, newColumnName);
        }
    }
}
