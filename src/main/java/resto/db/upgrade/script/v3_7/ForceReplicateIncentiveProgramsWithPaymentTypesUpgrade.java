/*
 * On a replicating server, marks the IncentiveProgram class for forced replication; on any other
 * server the script does nothing.
 */
package resto.db.upgrade.script.v3_7;

import resto.db.upgrade.UpgradeScript;

public class ForceReplicateIncentiveProgramsWithPaymentTypesUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if(isReplicatingRMS()) {
            addForcedReplicationClass("IncentiveProgram");
        }
    }
}
