/*
 * For each CookingPlaceType that has defaultCookingTimeMillis, copies that value into
 * defaultCookingTimePeakMillis when the peak property is absent or holds zero or less. Each
 * changed entity is saved on its own. Entities without a normal cooking time are skipped, and a
 * peak above zero is kept.
 */
package resto.db.upgrade.script.v3_3;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

/**
 * Заполняет пиковое время приготовления типов мест приготовления обычным временем приготовления,
 * если пиковое не задано или не больше нуля.
 */
public class UpdateCookingPlaceCookingTimePeakUpgradeScript extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        for (XMLEntity cookingPaleType: dao.loadAll("CookingPlaceType")) {
            if (!cookingPaleType.hasProperty("defaultCookingTimeMillis")) {
                continue;
            }

            int cookingTime = cookingPaleType.getProperty("defaultCookingTimeMillis").getIntValue();
            if (!cookingPaleType.hasProperty("defaultCookingTimePeakMillis")) {
                cookingPaleType.createProperty("defaultCookingTimePeakMillis").setIntValue(cookingTime);
                dao.update(cookingPaleType);
                continue;
            }

            int cookingTimePeak = cookingPaleType.getProperty("defaultCookingTimePeakMillis").getIntValue();
            // Example: with a normal time of 300000 and a peak of 0 or -1, the peak becomes
            // 300000; with a peak of 1, it stays 1.
            if (cookingTimePeak > 0) {
                continue;
            }

            cookingPaleType.getProperty("defaultCookingTimePeakMillis").setIntValue(cookingTime);
            dao.update(cookingPaleType);
        }
    }
}
