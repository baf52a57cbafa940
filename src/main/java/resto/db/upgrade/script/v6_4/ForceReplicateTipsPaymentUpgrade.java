/*
 * On a replicating RMS this queues TipsType for forced replication, and on any other server it
 * does nothing.
 */
package resto.db.upgrade.script.v6_4;

import resto.db.upgrade.UpgradeScript;

/**
 * Force replicate TipsType.
 */
public class ForceReplicateTipsPaymentUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("TipsType");
        }
    }
}
