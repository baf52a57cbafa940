/*
 * Runs only when BudgetPlanItem exists. It deletes the rows whose counterAccount is NULL, then
 * registers seven entity type names through the base class's addForcedReplicationClass.
 */
package resto.db.upgrade.script.v6_3;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Удаляет из таблицы BudgetPlanItem записи без counterAccount и выносит связанные типы
 * сущностей как принудительные к репликации.
 */
public class RemoveBudgetPlanItemAccountUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (DBUtil.tableExists(getConnection(), "BudgetPlanItem")) {
            // Uses DBUtil.execute on the connection, not the base class's executeUpdate.
            DBUtil.execute(getConnection(), "DELETE FROM BudgetPlanItem WHERE counterAccount IS NULL");

            // The names are plain strings, so a misspelling is not caught at compile time.
            addForcedReplicationClass("BudgetPlanItemAccount");
            addForcedReplicationClass("BudgetPlanItem");
            addForcedReplicationClass("Department");
            addForcedReplicationClass("JurPerson");
            addForcedReplicationClass("Account");
            addForcedReplicationClass("User");
            addForcedReplicationClass("TokenForRemoveBudgetPlanItemAccountProcessor");
        }
    }
}
