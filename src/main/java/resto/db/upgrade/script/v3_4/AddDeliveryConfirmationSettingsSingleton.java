/*
 * Creates the DeliveryConfirmationSettings entity with default values when none is stored. On a
 * replicating RMS, it also registers that class through addForcedReplicationClass. If any such
 * entity already exists, the script does nothing.
 */
package resto.db.upgrade.script.v3_4;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

/**
 * Скрипт для добавления объекта настроек подтверждения заказов на доставку + при репликации дополняет
 * {@link #addForcedReplicationClass} соответствующий класс.
 */
public class AddDeliveryConfirmationSettingsSingleton extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();
        if (dao.loadAll("DeliveryConfirmationSettings").isEmpty()) {
            // The id comes from Guid.named on the class name, so it is derived from that fixed
            // name rather than generated at random.
            final XMLEntity entity = XMLEntity.newEntity("DeliveryConfirmationSettings", Guid.named("DeliveryConfirmationSettings"));
            entity.createProperty("isConfirmationEnabled").setBooleanValue(false);
            // 1440 minutes equals 24 hours.
            entity.createProperty("confirmAllowedIntervalInMinutes").setIntValue(1440);
            entity.createProperty("confirmExternalOrdersAutomatically").setBooleanValue(false);
            entity.createProperty("confirmPaidOrdersCountNeeded").setIntValue(0);
            entity.createProperty("confirmPaidOrdersSelfServiceIncluded").setBooleanValue(true);
            dao.save(entity);

            // The replication registration sits inside the create branch, so it is skipped when
            // the entity already exists.
            if (isReplicatingRMS()) {
                addForcedReplicationClass("DeliveryConfirmationSettings");
            }
        }
    }
}
