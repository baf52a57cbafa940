/*
 * Creates the AutoAssignDeliveryTerminalSettings entity, with automatic assignment of external
 * deliveries turned off and CREATE_PROBLEM as the action on validation rejection. It does so only
 * when no entity of that type exists. On replicating servers the class is registered for forced
 * replication on every run, whether or not the entity was just created.
 */
package resto.db.upgrade.script.v3_5;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class CreateAutoAssignDeliveryTerminalSettings extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        // Создание настройки
        if (dao.loadAll("AutoAssignDeliveryTerminalSettings").isEmpty()) {
            XMLEntity entity = XMLEntity
                    .newEntity("AutoAssignDeliveryTerminalSettings", Guid.named("AutoAssignDeliveryTerminalSettings"));
            entity.createProperty("autoAssignExternalDeliveries").setBooleanValue(false);
            entity.createProperty("actionOnValidationRejection").setText("CREATE_PROBLEM");
            dao.save(entity);
        }
        if (isReplicatingRMS()) {
            addForcedReplicationClass("AutoAssignDeliveryTerminalSettings");
        }
    }
}
