/*
 * Renames the AppliedManualCondition table to DeliveryAppliedManualCondition, using ALTER TABLE on
 * PostgreSQL and sp_rename otherwise. It does nothing if the old table no longer exists.
 */
package resto.db.upgrade.script.v5_4;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Переименование таблицы AppliedManualCondition в DeliveryAppliedManualCondition
 */
@SuppressWarnings("unused")
public class RenameAppliedManualConditionUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "AppliedManualCondition")) {
            return;
        }

        if (DBUtil.isPostgreSQL(getConnection())) {
            executeUpdate("ALTER TABLE AppliedManualCondition RENAME TO DeliveryAppliedManualCondition");
        } else {
            // Any non-PostgreSQL database gets the SQL Server stored procedure call.
            executeUpdate("EXEC sp_rename 'AppliedManualCondition', 'DeliveryAppliedManualCondition'");
        }
    }
}
