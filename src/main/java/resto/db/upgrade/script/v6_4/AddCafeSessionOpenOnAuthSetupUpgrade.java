/*
 * Makes sure the cafe session settings in the CafeSetup singleton have an openOnAuth property,
 * passing NONE to getOrCreateProperty as its value, and then saves the singleton.
 */
package resto.db.upgrade.script.v6_4;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Устанавливает свойству openOnAuth настроек кассовой смены значение NONE, если оно ещё не задано.
 * 
 *
 */
public class AddCafeSessionOpenOnAuthSetupUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao xmlDao = getXmlDao();
        XMLEntity cafeSetup = xmlDao.loadSingleton("CafeSetup");
        XMLValue cafeSessionSetup = cafeSetup.tryGetProperty("cafeSessionSetup");

        // If CafeSetup has no session settings block, there is nothing to extend, so the upgrade
        // returns without saving anything.
        if (cafeSessionSetup == null) {
            return;
        }

        cafeSessionSetup.getOrCreateProperty("openOnAuth",
                p -> p.setStringValue("NONE"));

        // The property sits inside the loaded CafeSetup entity, so the whole entity is written
        // back.
        xmlDao.update(cafeSetup);
    }
}
