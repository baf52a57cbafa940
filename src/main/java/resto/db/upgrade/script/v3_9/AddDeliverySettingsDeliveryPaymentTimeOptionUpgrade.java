/*
 * Adds a deliveryPaymentTimeOption property set to AT_DELIVERY_SEND to the delivery settings of
 * each CafeSetup that lacks it. Existing values are left as they are, so a rerun changes nothing.
 */
package resto.db.upgrade.script.v3_9;

import java.util.List;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class AddDeliverySettingsDeliveryPaymentTimeOptionUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();

        List<XMLEntity> cafeSetups = dao.loadAll("CafeSetup");
        for (XMLEntity cafeSetup : cafeSetups) {
            // Setups with no deliverySettings reference are skipped. The settings are a separate
            // entity, loaded by the Guid stored on the setup.
            if (!cafeSetup.hasProperty("deliverySettings")) continue;

            Guid deliverySettingsId = cafeSetup.getProperty("deliverySettings").getGuidValue();
            XMLEntity deliverySettings = dao.load(deliverySettingsId);

            if (!deliverySettings.hasProperty("deliveryPaymentTimeOption")) {
                deliverySettings.createProperty("deliveryPaymentTimeOption")
                        .setStringValue("AT_DELIVERY_SEND");
                // Only settings that gained the property are written back.
                dao.update(deliverySettings);
            }
        }
    }
}
