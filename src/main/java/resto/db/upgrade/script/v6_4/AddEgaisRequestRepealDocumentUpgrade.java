/*
 * On a replicating RMS, forces replication of the document numbering settings and state classes;
 * on any other server it does nothing.
 */
package resto.db.upgrade.script.v6_4;

import resto.db.upgrade.UpgradeScript;

public class AddEgaisRequestRepealDocumentUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("DocumentNumberingSettings");
            addForcedReplicationClass("DocumentNumberingState");
        }
    }

}
