/*
 * On a replicating RMS only, marks DocumentNumberingSettings and DocumentNumberingState for forced
 * replication. On other databases it does nothing.
 */
package resto.db.upgrade.script.v4_3;

import resto.db.upgrade.UpgradeScript;

public class AddVatInvoiceUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("DocumentNumberingSettings");
            addForcedReplicationClass("DocumentNumberingState");
        }
    }
}
