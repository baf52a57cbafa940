/*
 * Ensures that the CafeSetup singleton has a packedStatusOnCookingEnabled property, set to false
 * through the callback.
 */
package resto.db.upgrade.script.v8_8;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class AddPackedStatusOnCookingEnabledUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao xmlDao = this.getXmlDao();
        XMLEntity cafeSetup = xmlDao.loadSingleton("CafeSetup");
        cafeSetup.getOrCreateProperty("packedStatusOnCookingEnabled", p -> p.setBooleanValue(false));
        // The update runs on every run, whether or not the property was just created.
        xmlDao.update(cafeSetup);
    }
}
