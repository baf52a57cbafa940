/*
 * Moves four counteragent columns of the Customer table to counteragentInfo_ names by renaming,
 * creating or copying them, whichever the schema needs, and then fills counteragentInfo_name from
 * name for rows that hold other counteragent data. Every column goes through
 * renameOrCreateIfNotExists first, because the final update's WHERE clause reads all four new
 * columns.
 */
package resto.db.upgrade.script.v7_3;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.updaters.ColumnsUpdater;

@AcceleratedUpgrade(table = "Customer", dateColumn = "", columnsUpdater = true)
public class MoveCustomerCounteragentInfoUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
      if (DBUtil.tableExists(getConnection(), "Customer")) {
          renameOrCreateIfNotExists("counteragentName", "counteragentInfo_name");
          renameOrCreateIfNotExists("counteragentCode", "counteragentInfo_code");
          renameOrCreateIfNotExists("counteragentAccountingReasonCode", "counteragentInfo_accountingReasonCode");
          renameOrCreateIfNotExists("counteragentAddress", "counteragentInfo_address");

          // Example: a row with name X, a null counteragentInfo_name and a non-null
          // counteragentInfo_code gets counteragentInfo_name X, while a row whose code, reason
          // code and address are all null is left as it is.
          new ColumnsUpdater(this)
              .updateTable("Customer")
              .column("counteragentInfo_name")
              .fillWith("name")
                  .where(
                        "(counteragentInfo_name IS NULL                           \n"
                      + "   AND name IS NOT NULL                                  \n"
                      + "   AND (counteragentInfo_code IS NOT NULL                \n"
                      + "    OR counteragentInfo_accountingReasonCode IS NOT NULL \n"
                      + "    OR counteragentInfo_address IS NOT NULL))"
                  ).run();
      }
    }

    /**
     * Afterwards newName exists and oldName does not: if only oldName exists it is renamed, if
     * neither exists newName is created as 4000-character text, and if both exist the non-null old
     * values fill null new cells before oldName is dropped.
     */
    private void renameOrCreateIfNotExists(@NotNull String oldName, @NotNull String newName) {
        if (!DBUtil.columnExists(getConnection(), "Customer", newName)) {
            if (DBUtil.columnExists(getConnection(), "Customer", oldName)) {
                DBUtil.renameColumn(getConnection(), "Customer", oldName, newName);
            } else {
                DBUtil.createColumn(getConnection(), "Customer", newName, DBUtil.getCharTypeName(getConnection(), 4000), true);
            }
        }

        // Both columns can exist here only when newName was already present, since a rename
        // removes oldName; copying before the drop keeps old data without overwriting values that
        // are already set.
        if (DBUtil.columnExists(getConnection(), "Customer", oldName)) {
            new ColumnsUpdater(this)
                    .updateTable("Customer")
                    .column(newName)
                    .fillWith(oldName)
                        .where(String.format("(%s IS NULL AND %s IS NOT NULL)", newName, oldName))
                        .run();

            DBUtil.dropColumn(getConnection(), "Customer", oldName);
        }
    }

    @Override
    @NotNull
    public String getId() {
        // Явно заданный id миграции, отличный от имени класса
        return "MoveCustomerCounteragentInfoUpgrade2";
    }
}
