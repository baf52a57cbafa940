/*
 * On replicating servers, adds the two document numbering classes to forced replication; otherwise
 * it has no effect.
 */
package resto.db.upgrade.script.v4_5;

import resto.db.upgrade.UpgradeScript;

public class AddEgaisQueryFormAUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
           addForcedReplicationClass("DocumentNumberingSettings");
           addForcedReplicationClass("DocumentNumberingState");
        }
    }
}
