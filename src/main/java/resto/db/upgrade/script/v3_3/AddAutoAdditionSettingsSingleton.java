/*
 * Saves a single AutoAdditionSettings entity, with an id named after that type, but only when
 * loadAll finds no entity of that type yet.
 */
package resto.db.upgrade.script.v3_3;

import java.util.List;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

/**
 * Добавляет экземпляр настроек автоматического добавления, если его ещё нет
 */
public class AddAutoAdditionSettingsSingleton extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        final List<XMLEntity> autoAdditionSettings = dao.loadAll("AutoAdditionSettings");
        if (!autoAdditionSettings.isEmpty())
            return;

        final XMLEntity autoAddition = XMLEntity.newEntity("AutoAdditionSettings", Guid.named("AutoAdditionSettings"));
        dao.save(autoAddition);
        // Reached only when the entity was just created, and a replicating RMS then also registers
        // its class for forced replication.
        if (isReplicatingRMS())
            addForcedReplicationClass("AutoAdditionSettings");
    }
}
