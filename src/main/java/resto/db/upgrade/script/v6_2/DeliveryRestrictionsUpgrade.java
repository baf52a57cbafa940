/*
 * Only registers DeliveryRestrictions for forced replication when the RMS is replicating; no data
 * is changed.
 */
package resto.db.upgrade.script.v6_2;

import resto.db.upgrade.UpgradeScript;

public class DeliveryRestrictionsUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("DeliveryRestrictions");
        }
    }
}
