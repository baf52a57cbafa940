/*
 * Makes sure the cafe session settings in the CafeSetup singleton have a payInOnSessionOpen
 * property, passing NONE to getOrCreateProperty as its value, and then saves the singleton.
 */
package resto.db.upgrade.script.v6_4;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Установка значения по-умолчанию для свойства payInOnSessionOpen настроек кассовой смены
 * 
 *
 */
public class AddCafeSessionOpenPayInSetupUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao xmlDao = getXmlDao();
        XMLEntity cafeSetup = xmlDao.loadSingleton("CafeSetup");
        XMLValue cafeSessionSetup = cafeSetup.tryGetProperty("cafeSessionSetup");

        // If the session settings block is missing, the upgrade returns without saving, so
        // CafeSetup is left exactly as it was.
        if (cafeSessionSetup == null) {
            return;
        }

        cafeSessionSetup.getOrCreateProperty("payInOnSessionOpen",
                p -> p.setStringValue("NONE"));

        xmlDao.update(cafeSetup);
    }
}
