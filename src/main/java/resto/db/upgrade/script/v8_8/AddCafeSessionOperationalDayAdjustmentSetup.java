/*
 * Ensures that the CafeSetup singleton has a cafeSessionOperationalDayAdjustmentSetup property,
 * set to the string BY_CLOSE_TIME through the callback.
 */
package resto.db.upgrade.script.v8_8;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class AddCafeSessionOperationalDayAdjustmentSetup extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao xmlDao = this.getXmlDao();
        XMLEntity cafeSetup = xmlDao.loadSingleton("CafeSetup");

        cafeSetup.getOrCreateProperty("cafeSessionOperationalDayAdjustmentSetup",
            p -> p.setStringValue("BY_CLOSE_TIME"));

        // The entity is written back on every run, even when the property was already there.
        xmlDao.update(cafeSetup);
    }
}
