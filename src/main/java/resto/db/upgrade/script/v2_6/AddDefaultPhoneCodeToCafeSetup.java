/*
 * Adds a countryPhoneCode property with the string value "7" to the CafeSetup singleton and saves
 * it, but only when the singleton exists and lacks that property.
 */
package resto.db.upgrade.script.v2_6;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class AddDefaultPhoneCodeToCafeSetup extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        XMLEntity cafeSetup = dao.tryLoadSingleton("CafeSetup");

        // Skipping when the property exists keeps a value that is already set from being replaced
        // on a rerun.
        if (cafeSetup == null || cafeSetup.hasProperty("countryPhoneCode")) {
        	return;
        }

        XMLValue countryPhoneCode = cafeSetup.createProperty("countryPhoneCode");
        countryPhoneCode.setStringValue("7");
        dao.saveOrUpdate(cafeSetup);
    }
}
