/*
 * On a replicating RMS, asks for forced replication from the chain of the User class and of user
 * dependencies together; on any other node the upgrade does nothing.
 */
package resto.db.upgrade.script.v5_5;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;

public class BankCityForceReplicationUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            log().info("Requesting Users and JurPersons from chain");
            // обязательно запросим вместе Users и JurPersons
            addForcedReplicationClass("User");
            addForcedReplicationUserDependencies();
        }
    }

    @NotNull
    @Override
    public String getId() {
        return "BankCityForceReplicationUpgrade";
    }
}
