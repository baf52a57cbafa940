/*
 * Only forces replication of User and its dependencies on a replicating RMS; otherwise it does
 * nothing.
 */
package resto.db.upgrade.script.v5_4;

import resto.db.upgrade.UpgradeScript;

/**
 * Внутренние поставщики: форсированная репликация пользователей.
 */

public class InternalSuppliersUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if(isReplicatingRMS()){
            addForcedReplicationClass("User");
            addForcedReplicationUserDependencies();
        }
    }
}
