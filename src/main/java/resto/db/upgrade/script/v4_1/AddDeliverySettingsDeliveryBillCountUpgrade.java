/*
 * For every CafeSetup that has a deliverySettings property, loads the entity that property's Guid
 * points to and gives it deliveryBillCount 1 when it has none. Entities that already have the
 * property keep their value and are not saved again.
 */
package resto.db.upgrade.script.v4_1;

import java.util.List;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class AddDeliverySettingsDeliveryBillCountUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();
        final List<XMLEntity> cafeSetups = dao.loadAll("CafeSetup");
        for (XMLEntity cafeSetup : cafeSetups) {
            if(!cafeSetup.hasProperty("deliverySettings")) continue;

            final Guid deliverySettingsId = cafeSetup.getProperty("deliverySettings").getGuidValue();
            final XMLEntity deliverySettings = dao.load(deliverySettingsId);
            if (!deliverySettings.hasProperty("deliveryBillCount")) {
                deliverySettings.createProperty("deliveryBillCount").setIntValue(1);
                dao.update(deliverySettings);
            }

        }

    }

}
