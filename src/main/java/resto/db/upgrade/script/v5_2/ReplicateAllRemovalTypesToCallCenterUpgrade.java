/*
 * Queues RemovalType for forced replication when RMS replication is on, and otherwise does
 * nothing.
 */
package resto.db.upgrade.script.v5_2;

import resto.db.upgrade.UpgradeScript;

public class ReplicateAllRemovalTypesToCallCenterUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("RemovalType");
        }
    }
}
