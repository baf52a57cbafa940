/*
 * Does nothing unless the server is a replicating RMS; in that case it marks User and its
 * dependencies for forced replication without changing any stored data.
 */
package resto.db.upgrade.script.v7_0;

import resto.db.upgrade.UpgradeScript;

/**
 * Принудительная репликация сотрудников и их зависимостей.
 */
public class UserBankStatementDetailsUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {

        if (isReplicatingRMS()) {
            addForcedReplicationUserDependencies();
            addForcedReplicationClass("User");
        }
    }
}
