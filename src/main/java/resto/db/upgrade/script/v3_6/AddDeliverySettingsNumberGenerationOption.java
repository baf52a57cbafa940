/*
 * For each CafeSetup that references a DeliverySettings entity, loads that entity and adds the
 * number generation option with the value RANDOM if the entity does not have it yet. Settings that
 * already have the option are neither changed nor saved.
 */
package resto.db.upgrade.script.v3_6;

import java.util.List;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

/**
 * Добавление в DeliverySettings опции генерации номеров доставки.
 * Если опция отсутствует, задается RANDOM.
 */
public class AddDeliverySettingsNumberGenerationOption extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {

        XMLEntityDao dao = getXmlDao();
        List<XMLEntity> cafeSetups = dao.loadAll("CafeSetup");

        for (XMLEntity cafeSetup : cafeSetups) {
            if (!cafeSetup.hasProperty("deliverySettings")) continue;
            // The reference is only a GUID, so the settings entity is loaded separately. Several
            // setups that point to the same settings get only one update, because after the first
            // update the option is present.
            Guid deliverySettingsId = cafeSetup.getProperty("deliverySettings").getGuidValue();
            XMLEntity deliverySettings = dao.load(deliverySettingsId);
            if (!deliverySettings.hasProperty("deliveryNumberGenerationOption")) {
                // The value is stored as raw text, and the save happens only when the property was
                // added.
                deliverySettings.createProperty("deliveryNumberGenerationOption").setText("RANDOM");
                dao.update(deliverySettings);
            }
        }
    }
}
