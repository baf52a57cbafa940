/*
 * Sets deliveryStickerPrintTimeOption to NEVER on each delivery settings entity reached through a
 * CafeSetup's deliverySettings reference, but only where the option is absent.
 */
package resto.db.upgrade.script.v3_3;

import java.util.List;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class AddDeliverySettingsStickerPrintTimeOption extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        final List<XMLEntity> cafeSetups = dao.loadAll("CafeSetup");
        for (XMLEntity cafeSetup : cafeSetups) {
            // Skipping CafeSetups without the reference avoids reading an absent property.
            if (!cafeSetup.hasProperty("deliverySettings")) {
                continue;
            }
            Guid deliverySettingsId = cafeSetup.getProperty("deliverySettings").getGuidValue();
            XMLEntity deliverySettings = dao.load(deliverySettingsId);
            // Only entities that gain the option are updated, and values already set stay.
            if (!deliverySettings.hasProperty("deliveryStickerPrintTimeOption")) {
                deliverySettings.createProperty("deliveryStickerPrintTimeOption").setText("NEVER");
                dao.update(deliverySettings);
            }
        }
    }
}
