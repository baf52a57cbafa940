/*
 * Adds problem_problem (nvarchar(255)) and problem_hasProblem (tinyint) columns to
 * AbstractDeliveryOrder and Delivery wherever those tables exist, and turns null flags into 0. On
 * a replicating RMS it also forces Delivery replication.
 */
package resto.db.upgrade.script.v2_2;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddProblemsFieldsToDeliveriesUpgrageScript extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        addProblemFieldsToTable("AbstractDeliveryOrder");
        addProblemFieldsToTable("Delivery");

        if(isReplicatingRMS()) {
            addForcedReplicationClass("Delivery");
        }
    }

    private void addProblemFieldsToTable(@NotNull String tableName) {
        // A missing table is skipped, not created.
        if(!DBUtil.tableExists(getConnection(), tableName)) {
            return;
        }

        DBUtil.createColumnIfNotExists(getConnection(), tableName, "problem_problem", "nvarchar(255)");
        DBUtil.createColumnIfNotExists(getConnection(), tableName, "problem_hasProblem", "tinyint");

        // Runs even when the columns already existed; it replaces only null flags, so existing 0
        // or 1 values stay as they are.
        DBUtil.execute(getConnection(), String.format("update %s set problem_hasProblem = 0 where problem_hasProblem is null",
                tableName));

    }
}
