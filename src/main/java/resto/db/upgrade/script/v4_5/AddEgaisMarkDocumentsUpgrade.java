/*
 * On replicating servers, registers DocumentNumberingSettings and DocumentNumberingState as forced
 * replication classes; elsewhere it does nothing.
 */
package resto.db.upgrade.script.v4_5;

import resto.db.upgrade.UpgradeScript;

/**
 * Добавляет новые классы для репликации
 */
public class AddEgaisMarkDocumentsUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("DocumentNumberingSettings");
            addForcedReplicationClass("DocumentNumberingState");
        }
    }
}
