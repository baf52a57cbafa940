/*
 * On a replicating RMS, forces replication of user dependencies, users and roles. Otherwise it
 * does nothing.
 */
package resto.db.upgrade.script.v5_1;

import resto.db.upgrade.UpgradeScript;

public class UserInternationalBankDetailsUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationUserDependencies();
            addForcedReplicationClass("User");
            addForcedReplicationClass("Role");
        }
    }
}
