/*
 * On a replicating RMS this registers User as a class to force replication; otherwise it does
 * nothing.
 */
package resto.db.upgrade.script.v2_1;

import resto.db.upgrade.UpgradeScript;

public class AllowableDeviationActionForceReplicationUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("User");
        }
    }
}
