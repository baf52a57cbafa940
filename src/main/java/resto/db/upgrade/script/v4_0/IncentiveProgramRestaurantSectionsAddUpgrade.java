/*
 * Adds a restaurantSections property to every IncentiveProgram and saves each one. Programs whose
 * incentiveType is PERSONAL_REVENUE get the property set to null.
 */
package resto.db.upgrade.script.v4_0;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class IncentiveProgramRestaurantSectionsAddUpgrade extends UpgradeScript {
    public static final String TYPE = "IncentiveProgram";
    public static final String RESTAURANT_SECTIONS_FIELD = "restaurantSections";
    public static final String INCENTIVE_TYPE_FIELD = "incentiveType";

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        for (XMLEntity incentiveProgram : dao.loadAll(TYPE)) {
            XMLValue restaurantSections = incentiveProgram.tryCreateProperty(RESTAURANT_SECTIONS_FIELD);
            XMLValue incentiveType = incentiveProgram.tryGetProperty(INCENTIVE_TYPE_FIELD);
            // A program without incentiveType keeps the created property as tryCreateProperty left
            // it.
            if (incentiveType != null && "PERSONAL_REVENUE".equals(incentiveType.getStringValue())) {
                restaurantSections.makeNull();
            }
            dao.update(incentiveProgram);
        }
    }
}
