/*
 * On a replicating server, marks the Department class for forced replication; otherwise it does
 * nothing.
 */
package resto.db.upgrade.script.v4_4;

import resto.db.upgrade.UpgradeScript;

public class ReplicateDepartmentsUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("Department");
        }
    }
}
