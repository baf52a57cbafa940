/*
 * Walks every CafeSetup entity. For each one that references delivery settings, it loads those
 * settings, ensures a defaultPaymentTypeId property initialized to the predefined cash payment
 * type, and saves them.
 */
package resto.db.upgrade.script.v7_2;

import java.util.List;

import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class AddDeliverySettingsDefaultPaymentTypeUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        List<XMLEntity> cafeSetups = dao.loadAll("CafeSetup");
        for (XMLEntity cafeSetup : cafeSetups) {
            // Setups lacking the deliverySettings property are skipped, so only referenced
            // settings entities are loaded.
            if (!cafeSetup.hasProperty("deliverySettings")) continue;
            Guid deliverySettingsId = cafeSetup.getProperty("deliverySettings").getGuidValue();
            XMLEntity deliverySettings = dao.load(deliverySettingsId);
            // The lambda is passed as the property initializer; update is called for every loaded
            // settings entity whether or not it changed.
            deliverySettings.getOrCreateProperty("defaultPaymentTypeId", p -> p.setGuidValue(PredefinedGuids.PAYMENT_TYPE_CASH.getId()));
            dao.update(deliverySettings);
        }
    }
}
