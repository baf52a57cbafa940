/*
 * On a replicating RMS only, registers DepartmentPeriodCloseTask as a forced-replication class.
 */
package resto.db.upgrade.script.v2_5;

import resto.db.upgrade.UpgradeScript;

public class AddForcedReplicationClosePeriodSettings extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("DepartmentPeriodCloseTask");
        }
    }
}
