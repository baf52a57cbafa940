/*
 * Sets showTimeToCookNotification to true on the delivery settings of each CafeSetup where the
 * property is absent. A value that is already present, true or false, is kept, so a rerun changes
 * nothing.
 */
package resto.db.upgrade.script.v3_9;

import java.util.List;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class AddDeliverySettingsShowTimeToCookNotificationUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();

        List<XMLEntity> cafeSetups = dao.loadAll("CafeSetup");
        for (XMLEntity cafeSetup : cafeSetups) {
            if (!cafeSetup.hasProperty("deliverySettings")) continue;

            Guid deliverySettingsId = cafeSetup.getProperty("deliverySettings").getGuidValue();
            // The settings are their own entity, so they are loaded by the Guid from the setup and
            // updated separately; the setup itself is not saved.
            XMLEntity deliverySettings = dao.load(deliverySettingsId);

            if (!deliverySettings.hasProperty("showTimeToCookNotification")) {
                deliverySettings.createProperty("showTimeToCookNotification").setBooleanValue(true);
                dao.update(deliverySettings);
            }
        }
    }
}
