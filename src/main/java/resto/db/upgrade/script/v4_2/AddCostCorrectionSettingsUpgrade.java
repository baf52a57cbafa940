/*
 * Forces replication of CostCorrectionSettings only when this RMS is replicating; otherwise it
 * does nothing.
 */
package resto.db.upgrade.script.v4_2;

import resto.db.upgrade.UpgradeScript;

public class AddCostCorrectionSettingsUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("CostCorrectionSettings");
        }
    }
}
