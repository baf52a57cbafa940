/*
 * For each CafeSetup that references delivery settings, loads that entity and ensures
 * createSelfServiceDeliveryWithoutCustomer exists through getOrCreateProperty with a false
 * initializer. CafeSetup entries without deliverySettings are skipped, and each loaded entity is
 * updated even if the property was already there.
 */
package resto.db.upgrade.script.v7_1;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class AddDeliverySettingsCreateSelfServiceDeliveryWithoutCustomerUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() {
        XMLEntityDao dao = getXmlDao();

        for (XMLEntity cafeSetup : dao.loadAll("CafeSetup")) {
            if (!cafeSetup.hasProperty("deliverySettings")) {
                continue;
            }

            XMLEntity deliverySetting = dao.load(cafeSetup.getProperty("deliverySettings").getGuidValue());
            deliverySetting.getOrCreateProperty("createSelfServiceDeliveryWithoutCustomer", p -> p.setBooleanValue(false));
            dao.update(deliverySetting);
        }
    }
}
