/*
 * For each EGAIS invoice table in the database, adds a versionInvoice column of a 10-character
 * type if it is absent. It then sets every null versionInvoice to V1 and re-alters the column with
 * the same type. The existence checks and the IS NULL filter mean a second run adds nothing.
 */
package resto.db.upgrade.script.v4_4;

import static resto.db.DBUtil.alterColumnIfExists;
import static resto.db.DBUtil.columnExists;
import static resto.db.DBUtil.createColumn;
import static resto.db.DBUtil.getCharTypeName;
import static resto.db.DBUtil.tableExists;

import resto.db.upgrade.UpgradeScript;

/**
 * Добавляет новое поле versionInvoice
 */
public class AddEgaisInvoiceVersionUpgrade extends UpgradeScript {

    private static final String[] TABLES = {
            "EgaisIncomingInvoice",
            "EgaisOutgoingInvoice",
    };

    @Override
    public void runUpgradeScript() throws Exception {
        for (String tableName : TABLES) {
            // Tables missing from this database are skipped, not created.
            if (tableExists(getConnection(), tableName)) {
                // добавляем столбцы
                if (!columnExists(getConnection(), tableName, "versionInvoice")) {
                    // The type name is asked of DBUtil for this connection with length 10, so the
                    // DDL matches the connected database.
                    String textTypeName = getCharTypeName(getConnection(), 10);
                    createColumn(getConnection(), tableName, "versionInvoice", textTypeName, true);
                }
                // заполняем значениями
                executeUpdate(String.format(
                "UPDATE %s SET versionInvoice = 'V1'    \n" +
                " WHERE versionInvoice IS NULL;         \n", tableName));
                // меняем nullable
                alterColumnIfExists(getConnection(), tableName, "versionInvoice", getCharTypeName(getConnection(), 10), true);
            }
        }
    }
}
