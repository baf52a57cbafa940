/*
 * Creates one DeliverySmsSendingSettings entity under a fixed named id, then makes each
 * CafeSetup's delivery settings reference it where no smsSendingSettings is set. The check on that
 * id makes the script run once: after the entity is stored, later runs return at once.
 */
package resto.db.upgrade.script.v3_3;

import java.util.List;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

/**
 * Добавляет настройки отправки Sms и привязывает их к настройкам доставки каждого CafeSetup
 */
public class AddSmsSendingSettings extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        Guid smsSendingSettingsId = Guid.named("DeliverySmsSendingSettings");
        if (dao.tryLoad(smsSendingSettingsId) != null) {
            return;
        }
        XMLEntity smsSettings = XMLEntity.newEntity("DeliverySmsSendingSettings", smsSendingSettingsId);
        dao.save(smsSettings);
        final List<XMLEntity> cafeSetups = dao.loadAll("CafeSetup");
        for (XMLEntity cafeSetup : cafeSetups) {
            if (!cafeSetup.hasProperty("deliverySettings")) {
                continue;
            }
            Guid deliverySettingsId = cafeSetup.getProperty("deliverySettings").getGuidValue();
            XMLEntity deliverySetting = dao.load(deliverySettingsId);
            // Delivery settings that already have smsSendingSettings keep their existing value.
            if (!deliverySetting.hasProperty("smsSendingSettings")) {
                deliverySetting.createProperty("smsSendingSettings").setReferenceValue(smsSettings);
                dao.update(deliverySetting);
            }
        }
        // Replicating servers also register the new class for forced replication.
        if (isReplicatingRMS()) {
            addForcedReplicationClass("DeliverySmsSendingSettings");
        }
    }
}
