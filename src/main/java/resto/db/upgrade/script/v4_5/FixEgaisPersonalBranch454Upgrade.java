/*
 * Renames the EgaisMarkEvent table to EgaisUnsealEvent when the old table exists, then maps old
 * action and status values to new names and fills deleted with false. Each value mapping runs only
 * when its column exists, and rows with other values are kept.
 */
package resto.db.upgrade.script.v4_5;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Корректирует изменения таблиц ЕГАИС.
 */
public class FixEgaisPersonalBranch454Upgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {

        // переименование EgaisMarkEvent в EgaisUnsealEvent, добавление колонки deleted
        if (DBUtil.tableExists(getConnection(), "EgaisMarkEvent")) DBUtil.renameTable(getConnection(), "EgaisMarkEvent", "EgaisUnsealEvent");
        if (DBUtil.columnExists(getConnection(), "EgaisUnsealEvent", "action")) executeUpdate("UPDATE EgaisUnsealEvent SET action = 'UNSEAL' WHERE action = 'OPEN'");
        if (DBUtil.columnExists(getConnection(), "EgaisUnsealEvent", "status")) {
            // The two status updates touch disjoint rows, so their order doesn't matter, and a
            // rerun finds nothing left to change.
            executeUpdate("UPDATE EgaisUnsealEvent SET status = 'TRY_AGAIN' WHERE status = 'TRIED'");
            executeUpdate("UPDATE EgaisUnsealEvent SET status = 'EXPIRED' WHERE status = 'DELETED'");
        }
        final String boolType = DBUtil.getBooleanTypeName(getConnection());
        final String boolVal = DBUtil.getBooleanValue(getConnection(), false);
        DBUtil.fillColumn(getConnection(), "EgaisUnsealEvent", "deleted", boolType, false, boolVal);
    }

    @NotNull
    @Override
    public String getId() {
        // This fixed id differs from the class name.
        return "FixEgaisPersonalBranch454Upgrade3";
    }
}
