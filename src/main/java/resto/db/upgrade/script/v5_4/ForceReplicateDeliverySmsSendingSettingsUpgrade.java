package resto.db.upgrade.script.v5_4;

import resto.db.upgrade.UpgradeScript;

/**
 * Форсированная репликация настроек отправки коротких сообщений службы доставки.
 */
public class ForceReplicateDeliverySmsSendingSettingsUpgrade  extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        // On the main server this script does nothing; only replicating servers request forced
        // replication.
        if(isReplicatingRMS()){
            addForcedReplicationClass("DeliverySmsSendingSettings");
        }
    }
}
