package resto.db.upgrade.script.v5_4;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

/**
 * Форсированная репликация настроек отправки коротких сообщений службы доставки.
 *
 * Эти настройки существуют не у всех ресторанов. Если они есть, незаполненное свойство mode получает значение 0.
 */
public class AddForcesDeliverySmsSettingsUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        // Replicating servers get these settings through replication, so they only request it.
        if(isReplicatingRMS()) {
            addForcedReplicationClass("DeliverySmsSendingSettings");
            return;
        }
        // for main rms
        final XMLEntity smsSettings = getXmlDao().tryLoadSingleton("DeliverySmsSendingSettings");
        // Not every restaurant has these settings; their absence is logged and the script ends.
        if(smsSettings == null) {
            log().info("Entity DeliverySmsSendingSettings not found, nothing to do");
            return;
        }
        final XMLValue modeProperty = smsSettings.getOrCreateProperty("mode");
        if (!modeProperty.isNull()) {
            // не будет перезаполнять, если значение уже было заполнено
            return;
        }
        // The entity is saved only when mode was null or newly created, so an existing value is
        // never overwritten.
        modeProperty.setIntValue(0);
        getXmlDao().update(smsSettings);
    }
}
