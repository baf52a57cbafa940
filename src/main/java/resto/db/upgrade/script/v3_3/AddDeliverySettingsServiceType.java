/*
 * Gives every delivery settings entity referenced from a CafeSetup a serviceType of COURIER_ONLY
 * when it has none, and updates only the entities it changed.
 */
package resto.db.upgrade.script.v3_3;

import java.util.List;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class AddDeliverySettingsServiceType extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        final List<XMLEntity> cafeSetups = dao.loadAll("CafeSetup");
        for (XMLEntity cafeSetup : cafeSetups) {
            // A CafeSetup without deliverySettings has no settings id to follow, so it is skipped.
            if (!cafeSetup.hasProperty("deliverySettings")) {
                continue;
            }
            Guid deliverySettingsId = cafeSetup.getProperty("deliverySettings").getGuidValue();
            XMLEntity deliverySettings = dao.load(deliverySettingsId);
            // An existing serviceType is left as it is, so a value already chosen survives and a
            // rerun writes nothing.
            if (!deliverySettings.hasProperty("serviceType")) {
                deliverySettings.createProperty("serviceType").setText("COURIER_ONLY");
                dao.update(deliverySettings);
            }
        }
    }
}
