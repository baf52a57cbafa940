/*
 * For each CafeSetup that references a deliverySettings entity, loads that entity and makes sure
 * it has a deliveryCities property. getOrCreateProperty with XMLValue::makeNull gives a new
 * property a null value and leaves an existing value as it was.
 */
package resto.db.upgrade.script.v6_4;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class DeliverySettingsAddDeliveryCitiesUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() {
        XMLEntityDao dao = getXmlDao();
        for (XMLEntity cafeSetup : dao.loadAll("CafeSetup")) {
            // A CafeSetup with no deliverySettings reference is skipped, so dao.load below is
            // called only with a GUID that is actually there.
            if (!cafeSetup.hasProperty("deliverySettings")) {
                continue;
            }
            XMLEntity deliverySetting = dao.load(cafeSetup.getProperty("deliverySettings").getGuidValue());
            deliverySetting.getOrCreateProperty("deliveryCities", XMLValue::makeNull);
            dao.update(deliverySetting);
        }
    }
}
