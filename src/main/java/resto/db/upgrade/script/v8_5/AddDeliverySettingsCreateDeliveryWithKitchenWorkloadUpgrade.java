/*
 * Adds a createDeliveryWithKitchenWorkload flag, initialised to false, to the delivery settings
 * entity that each CafeSetup references, loading it by guid and saving it back.
 */
package resto.db.upgrade.script.v8_5;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class AddDeliverySettingsCreateDeliveryWithKitchenWorkloadUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        for (XMLEntity cafeSetup : dao.loadAll("CafeSetup")) {
            // Setups without a deliverySettings reference have nothing to load and are skipped.
            if (!cafeSetup.hasProperty("deliverySettings"))
                continue;

            XMLEntity deliverySetting = dao.load(cafeSetup.getProperty("deliverySettings").getGuidValue());

            deliverySetting
                    .getOrCreateProperty("createDeliveryWithKitchenWorkload", p -> p.setBooleanValue(false));

            dao.update(deliverySetting);
        }
    }
}
