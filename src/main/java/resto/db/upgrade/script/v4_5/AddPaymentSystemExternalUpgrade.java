/*
 * On replicating servers, registers PaymentSystem for forced replication; elsewhere it does
 * nothing.
 */
package resto.db.upgrade.script.v4_5;

import resto.db.upgrade.UpgradeScript;

/**
 * Добавляет приоритетную репликацию новых полей
 */
public class AddPaymentSystemExternalUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("PaymentSystem");
        }
    }
}
