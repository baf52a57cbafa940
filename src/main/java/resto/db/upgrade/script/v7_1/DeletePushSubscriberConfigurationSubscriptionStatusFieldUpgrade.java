/*
 * Loads every PushSubscriberConfiguration, removes subscriptionStatus through tryDeleteProperty
 * and updates each entity, whether or not it held that property; when none are stored, the loop
 * does nothing.
 */
package resto.db.upgrade.script.v7_1;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

/**
 * Удаляем поле subscriptionStatus у всех сохранённых конфигураций подписчиков.
 */
public class DeletePushSubscriberConfigurationSubscriptionStatusFieldUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        List<XMLEntity> entities = dao.loadAll("PushSubscriberConfiguration");
        for (XMLEntity entity : entities) {
            entity.tryDeleteProperty("subscriptionStatus");
            dao.update(entity);
        }
    }
}
