/*
 * Removes daysWithoutSalesLimit from the NotificationConfiguration singleton. The entity is saved
 * only when it exists and the property was actually present and deleted.
 */
package resto.db.upgrade.script.v1_4;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

/**
 * Скрипт для удаления поля daysWithoutSalesLimit в конфиге оповещений.
 */
public class DeleteObsoleteDaysWithoutSalesLimitConfigUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();

        final XMLEntity entity = dao.tryLoadSingleton("NotificationConfiguration");
        if (entity != null) {
            if (entity.tryDeleteProperty("daysWithoutSalesLimit")) {
                dao.update(entity);
            }
        }
    }
}
