/*
 * For each CafeSetup that references delivery settings, loads that settings entity. If the entity
 * lacks defaultSelfServiceDeliveryDurationInMinutes, the script sets it to 15 and saves it.
 */
package resto.db.upgrade.script.v3_3;

import java.util.List;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class AddDeliverySettingsSelfServiceDuration extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        final List<XMLEntity> cafeSetups = dao.loadAll("CafeSetup");
        for (XMLEntity cafeSetup : cafeSetups) {
            // CafeSetups without a deliverySettings property are skipped, since there is no id to
            // load.
            if (!cafeSetup.hasProperty("deliverySettings")) {
                continue;
            }
            Guid deliverySettingsId = cafeSetup.getProperty("deliverySettings").getGuidValue();
            XMLEntity deliverySettings = dao.load(deliverySettingsId);
            // Existing durations are kept, so a second run changes nothing.
            if (!deliverySettings.hasProperty("defaultSelfServiceDeliveryDurationInMinutes")) {
                deliverySettings.createProperty("defaultSelfServiceDeliveryDurationInMinutes")
                        .setLongValue(15L);
                dao.update(deliverySettings);
            }
        }
    }
}
