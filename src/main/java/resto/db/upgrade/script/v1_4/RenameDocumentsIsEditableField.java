/*
 * For each listed document table, renames the isEditable column to editable and then sets editable
 * to 1 wherever it is null. Tables without isEditable are not renamed, but they still get the null
 * fill if editable exists, so a rerun only refills nulls.
 */
package resto.db.upgrade.script.v1_4;

import java.sql.Connection;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/** Переименование {@code isEditable} поля у всех документов в {@code editable}. */
public class RenameDocumentsIsEditableField extends UpgradeScript {

    /**
     * Старое имя поля, которое следует изменить.
     */
    private static final String OLD_COLUMN_NAME = "isEditable";
    /**
     * Новое имя поля.
     */
    private static final String NEW_COLUMN_NAME = "editable";

    @Override
    public void runUpgradeScript() throws Exception {

        // A table in this list that has neither column is passed over without any change.
        for (String tableName : new String[]{"OutgoingInvoice", "SalesDocument", "ReturnedInvoice", "IncomingInvoice",
                "ProductionDocument", "WriteoffDocument", "InternalTransfer", "TransformationDocument", "IncomingInventory",
                "PreparedRegisterDocument", "ClosedSessionDocument", "TreeMenuChangeDocument","ProductionOrderDocument"}) {

            Connection connection = getConnection();

            if (DBUtil.columnExists(connection, tableName, OLD_COLUMN_NAME)) {
                if (DBUtil.columnExists(connection, tableName, NEW_COLUMN_NAME)) {
                    log().warn.format("Column %s.%s dropped.", tableName, NEW_COLUMN_NAME);
                    // When both columns exist, the existing editable column and its data are
                    // dropped before the rename, because renaming onto an existing column name
                    // would fail.
                    DBUtil.dropColumn(connection, tableName, NEW_COLUMN_NAME);
                }

                DBUtil.renameColumn(connection, tableName, OLD_COLUMN_NAME, NEW_COLUMN_NAME);
            }

            if (DBUtil.columnExists(connection, tableName, NEW_COLUMN_NAME)) {
                // %<s reuses the previous argument, so the statement becomes, for example, "update
                // SalesDocument set editable = 1 where editable is null".
                DBUtil.execute(connection, String.format("update %s set %s = 1 where %<s is null", tableName, NEW_COLUMN_NAME));
            }
        }

    }
}
