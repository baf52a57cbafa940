/*
 * Clears rows with a null product or department from the TreeMenuChangeDocumentItem and
 * PriceListItem tables. Rows with a null product are deleted. Rows with a null department receive
 * the current department when one can be found through ServerInstance.currentNode.rmsDepartment;
 * otherwise they are deleted too, after a warning. Each statement runs only if its column exists.
 */
package resto.db.upgrade.script.v2_0;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.log4j.RestoLogger;

public class DeleteInvalidMenuItems extends UpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static final String TABLE_TREE_MENU_CHANGE_DOCUMENT_ITEM = "TreeMenuChangeDocumentItem";
    private static final String TABLE_PRICE_LIST_ITEM = "PriceListItem";
    private static final String COLUMN_PRODUCT    = "product";
    private static final String COLUMN_DEPARTMENT = "department";

    @Override
    public void runUpgradeScript() throws Exception {
        final Guid departmentId = getCurrentDepartmentId();
        if (departmentId == null) {
            LOG.warn.format("Could not find current department - will delete all %s and %s with null %s",
                    TABLE_PRICE_LIST_ITEM, TABLE_TREE_MENU_CHANGE_DOCUMENT_ITEM, COLUMN_DEPARTMENT);
        }
        // Deleting null-product rows first means the department update touches only rows that
        // survive.
        deleteFromTableIfColumnExistsAndNull(TABLE_TREE_MENU_CHANGE_DOCUMENT_ITEM, COLUMN_PRODUCT);
        deleteFromTableOrSetDefaultValueIfColumnExistsAndNull(TABLE_TREE_MENU_CHANGE_DOCUMENT_ITEM, COLUMN_DEPARTMENT, departmentId);
        deleteFromTableIfColumnExistsAndNull(TABLE_PRICE_LIST_ITEM, COLUMN_PRODUCT);
        deleteFromTableOrSetDefaultValueIfColumnExistsAndNull(TABLE_PRICE_LIST_ITEM, COLUMN_DEPARTMENT, departmentId);
    }

    /**
     * Follows the ServerInstance singleton, its currentNode reference, that node entity and its
     * rmsDepartment property, and returns null as soon as any link is missing instead of throwing.
     */
    @Nullable
    private Guid getCurrentDepartmentId() {
        final XMLEntityDao dao = getXmlDao();

        // ServerInstance
        final XMLEntity serverInstance = dao.tryLoadSingleton("ServerInstance");
        // ServerInstance.currentNode
        final XMLValue currentNodeProperty = serverInstance == null ? null : serverInstance.tryGetProperty("currentNode");
        final Guid currentNodeId = currentNodeProperty == null ? null : currentNodeProperty.getGuidValue();

        // ServerInstance.currentNode.rmsDepartment
        final XMLEntity currentNode = currentNodeId == null ? null : dao.tryLoad(currentNodeId);
        final XMLValue rmsDepartmentProperty = currentNode == null ? null : currentNode.tryGetProperty("rmsDepartment");
        return rmsDepartmentProperty == null ? null : rmsDepartmentProperty.getGuidValue();
    }

    private void deleteFromTableIfColumnExistsAndNull(@NotNull String tableName, @NotNull String columnName) {
        if (DBUtil.columnExists(getConnection(), tableName, columnName)) {
            DBUtil.execute(getConnection(), String.format("DELETE FROM %s WHERE %s IS NULL", tableName, columnName));
        }
    }

    /**
     * With a department id, null cells are overwritten with it as a quoted literal, for example
     * UPDATE PriceListItem SET department = '<id>' WHERE department IS NULL, where %2$s reuses the
     * column name; with a null id, the rows are deleted instead.
     */
    private void deleteFromTableOrSetDefaultValueIfColumnExistsAndNull(@NotNull String tableName,
                                                                       @NotNull String columnName,
                                                                       @Nullable Guid defaultValue) {
        if (defaultValue != null) {
            if (DBUtil.columnExists(getConnection(), tableName, columnName)) {
                DBUtil.execute(getConnection(), String.format("UPDATE %s SET %s = '%s' WHERE %2$s IS NULL", tableName, columnName, defaultValue));
            }
        } else {
            deleteFromTableIfColumnExistsAndNull(tableName, columnName);
        }
    }
}
