/*
 * Adds DeliveryConfirmationSettings to the forced replication classes on replicating installs
 * only; on any other install the script does nothing.
 */
package resto.db.upgrade.script.v5_0;

import resto.db.upgrade.UpgradeScript;

public class DeliveryConfirmationSettingsForceReplicationUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("DeliveryConfirmationSettings");
        }
    }
}
