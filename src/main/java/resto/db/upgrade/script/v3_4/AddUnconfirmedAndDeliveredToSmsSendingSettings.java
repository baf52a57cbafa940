/*
 * Changes no data; it only registers DeliverySmsSendingSettings for forced replication, and only
 * on a replicating RMS.
 */
package resto.db.upgrade.script.v3_4;

import resto.db.upgrade.UpgradeScript;

public class AddUnconfirmedAndDeliveredToSmsSendingSettings extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("DeliverySmsSendingSettings");
        }
    }
}
