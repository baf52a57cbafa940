/*
 * Sets editable to 1 on rows of seven document tables where isAutomatic is 0 or null and editable
 * is 0 or null. tryUpdateTable runs the update only when the table exists and has both the
 * editable and isAutomatic columns. Otherwise it skips the table without error.
 */
package resto.db.upgrade.script.v1_5;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Делает редактируемыми все неавтоматические документы
 */
public class FixEditableFlagUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        tryUpdateTable("IncomingInventory");
        tryUpdateTable("InternalTransfer");
        tryUpdateTable("WriteoffDocument");
        tryUpdateTable("ProductionDocument");
        tryUpdateTable("SalesReturnDocument");
        tryUpdateTable("SalesDocument");
        tryUpdateTable("OutgoingInvoice");
    }

    private void tryUpdateTable(@NotNull String table) {
        if (DBUtil.tableExists(getConnection(), table)) {
            if (DBUtil.columnExists(getConnection(), table, "editable") &&
                DBUtil.columnExists(getConnection(), table, "isAutomatic")) {
                // Null counts as 0 in both tests. A row with isAutomatic null and editable null
                // becomes editable 1, while a row with isAutomatic 1 is left as it is.
                DBUtil.execute(getConnection(),
                    String.format("update %s set editable = 1 where " +
                                  "(isAutomatic = 0 or isAutomatic is null) and (editable = 0 or editable is null)",
                                  table)
                );
            }
        }
    }
}
