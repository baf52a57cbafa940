/*
 * When the City entity with the well-known DEFAULT_CITY id exists, each CafeSetup that references
 * delivery settings has that DeliverySettings entity's defaultCity set to this city. Settings that
 * already have a defaultCity are left unchanged. If the city does not exist, the script changes
 * nothing.
 */
package resto.db.upgrade.script.v3_2;

import java.util.List;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class AddDefaultCitySetting extends UpgradeScript {

    @Override
    public void runUpgradeScript() {
        final XMLEntityDao dao = getXmlDao();
        // Guid.named("DEFAULT_CITY") yields the same id that CreateDefaultCity uses when it
        // creates the city, so this lookup finds that entity.
        final Guid candidateCityId = Guid.named("DEFAULT_CITY");
        final Guid defaultCityId = dao.tryLoad(candidateCityId) != null ? candidateCityId : null;

        if (defaultCityId != null) {
            final List<XMLEntity> cafeSetups = dao.loadAll("CafeSetup");
            for (final XMLEntity cafeSetup : cafeSetups) {
                if (!cafeSetup.hasProperty("deliverySettings")) {
                    continue;
                }
                final Guid deliverySettingsId = cafeSetup.getProperty("deliverySettings").getGuidValue();
                final XMLEntity deliverySetting = dao.load(deliverySettingsId);
                // Only settings that lack defaultCity are updated, so a city chosen earlier is
                // never replaced.
                if (!deliverySetting.hasProperty("defaultCity")) {
                    deliverySetting.createProperty("defaultCity").setGuidValue(defaultCityId);
                    dao.update(deliverySetting);
                }
            }
        }
    }
}
