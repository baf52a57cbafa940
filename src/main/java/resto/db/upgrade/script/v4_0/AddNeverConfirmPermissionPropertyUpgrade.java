/*
 * Gives the singleton CafeSetup a neverConfirmPermission property set to false if it has none, and
 * saves it only in that case.
 */
package resto.db.upgrade.script.v4_0;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;

public class AddNeverConfirmPermissionPropertyUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntity cafeSetup = getXmlDao().loadSingleton("CafeSetup");
        // An existing value, whether true or false, is kept.
        if (!cafeSetup.hasProperty("neverConfirmPermission")) {
            cafeSetup.createProperty("neverConfirmPermission").setBooleanValue(false);
            getXmlDao().update(cafeSetup);
        }
    }
}
