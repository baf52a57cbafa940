/*
 * Deletes every Statistics XML entity, then creates a default NotificationConfiguration singleton,
 * but only when none is stored. An existing configuration is left untouched, so repeated runs keep
 * its settings. Map properties are built as XMLValue pairs with "k" and "v" elements and attached
 * with setMapValue before a single save.
 */
package resto.db.upgrade.script.v1_5;

import com.google.common.collect.Maps;

import java.util.Map;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Удаляет статистику уведомлений и создаёт конфигурацию уведомлений, если её ещё нет
 * */
public class DropNotificationStatisticsAndCreateConfig extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        for (XMLEntity stat : dao.loadAll("Statistics")) {
            dao.delete(stat);
        }

        // A null result is the only case in which a configuration is built and saved.
        XMLEntity config = dao.tryLoadSingleton("NotificationConfiguration");
        if (config == null) {
            config = XMLEntity.newEntity("NotificationConfiguration", Guid.next());

            // Per-level daily limits: ERROR gets 5 and FATAL gets 10.
            Map<XMLValue, XMLValue> maxPerDay = Maps.newHashMap();
            maxPerDay.put(XMLValue.fromInnerXml("ERROR", "k"), XMLValue.fromInnerXml("5", "v"));
            maxPerDay.put(XMLValue.fromInnerXml("FATAL", "k"), XMLValue.fromInnerXml("10", "v"));
            config.createProperty("maximumNotificationsPerDay").setMapValue(maxPerDay);

            Map<XMLValue, XMLValue> minPeriod = Maps.newHashMap();
            // The products evaluate to 7200000 for ERROR and 3600000 for FATAL, so ERROR's period
            // is twice FATAL's. They are stored as decimal text through String.valueOf.
            minPeriod.put(XMLValue.fromInnerXml("ERROR", "k"), XMLValue.fromInnerXml(String.valueOf(1000 * 60 * 60 * 2), "v"));
            minPeriod.put(XMLValue.fromInnerXml("FATAL", "k"), XMLValue.fromInnerXml(String.valueOf(1000 * 60 * 60), "v"));
            config.createProperty("minimumPeriod").setMapValue(minPeriod);

            config.createProperty("httpNotificationAddress").setStringValue("http://crash-reports.example:81/bugs/crash.php");
            // Created as an empty map, so the property exists without any entries.
            config.createProperty("daysWithoutSalesLimits").setMapValue(Maps.<XMLValue, XMLValue>newHashMap());
            config.createProperty("httpNotificationEnabled").setBooleanValue(true);

            dao.save(config);
        }
    }
}
