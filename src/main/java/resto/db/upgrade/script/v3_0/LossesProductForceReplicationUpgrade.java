/*
 * Registers Product for forced replication when isReplicatingRMS reports true; otherwise the
 * script does nothing.
 */
package resto.db.upgrade.script.v3_0;

import resto.db.upgrade.UpgradeScript;

public class LossesProductForceReplicationUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("Product");
        }
    }
}
