/*
 * Creates the LogisticsSettings entity under a fixed named id with these defaults: logistics
 * disabled, a maximum courier weight of 2, unloading time and maximum delay of 10 minutes each,
 * and the OVERBOOKING exceeding strategy. If an entity with that id already exists, it is left
 * unchanged, so running the script again does nothing.
 */
package resto.db.upgrade.script.v3_5;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;

public class AddLogisticsSettings extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        Guid logisticsSettingsGuid = Guid.named("LogisticsSettings");

        if (getXmlDao().tryLoad(logisticsSettingsGuid) == null) {
            XMLEntity logisticsSettings = XMLEntity.newEntity("LogisticsSettings", logisticsSettingsGuid);
            logisticsSettings.createProperty("isEnabled").setBooleanValue(false);
            logisticsSettings.createProperty("maxCourierWeight").setIntValue(2);
            logisticsSettings.createProperty("orderUnloadingTimeInMinute").setIntValue(10);
            logisticsSettings.createProperty("maximumTimeDelayInMinute").setIntValue(10);
            logisticsSettings.createProperty("exceedingStrategy").setText("OVERBOOKING");
            getXmlDao().save(logisticsSettings);
        }
    }
}
