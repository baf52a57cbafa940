/*
 * Adds a department column to SessionRevenueEntry and fills it from the UserActionEvent row
 * referenced by each entry's closeEvent. The column is created with its last flag set to true,
 * filled, and then altered again with the flag set to false. The annotation declares indexes on id
 * and closeEvent for the accelerated upgrade.
 */
package resto.db.upgrade.script.v7_5;

import resto.db.DBUtil;
import resto.db.TableIndex;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;

/**
 * Добавление в таблицу SessionRevenueEntry колонки department.
 */
@AcceleratedUpgrade(
        table = "SessionRevenueEntry",
        dateColumn = "",
        columnsUpdater = false,
        indexes = {@TableIndex(columnNames = {"id"}), @TableIndex(columnNames = {"closeEvent"})}
)
public class AddSessionRevenueEntryDepartmentUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        String guidType = DBUtil.getGuidTypeName(getConnection());
        // Without the table there are no rows to fill, so the column is not created.
        if (!DBUtil.tableExists(getConnection(), "SessionRevenueEntry")) {
            return;
        }
        DBUtil.createOrAlterColumn(getConnection(), "SessionRevenueEntry", "department", guidType, true);

        // The LEFT JOIN keeps entries whose closeEvent matches no event, and their department is
        // set to NULL.
        executeUpdate("UPDATE SessionRevenueEntry                                                \n" +
                "   SET department = temp.department                                       \n" +
                "  FROM (SELECT sre.id                                                     \n" +
                "             , uae.department                                             \n" +
                "          FROM SessionRevenueEntry sre                                    \n" +
                "     LEFT JOIN UserActionEvent uae ON sre.closeEvent = uae.id) temp       \n" +
                " WHERE SessionRevenueEntry.id = temp.id                                   \n");

        // This second call runs only after the fill, so it applies to rows that already hold their
        // department.
        DBUtil.createOrAlterColumn(getConnection(), "SessionRevenueEntry", "department", guidType, false);
    }
}
