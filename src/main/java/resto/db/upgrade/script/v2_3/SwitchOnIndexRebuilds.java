/*
 * Turns on the rebuildIndexes flag under backupSettings in the CafeSetup singleton, creating
 * either property if absent, and then updates the entity.
 */
package resto.db.upgrade.script.v2_3;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;

public class SwitchOnIndexRebuilds extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntity cafeSetup = getXmlDao().loadSingleton("CafeSetup");
        cafeSetup.getOrCreateProperty("backupSettings").getOrCreateProperty("rebuildIndexes").setBooleanValue(true);
        getXmlDao().update(cafeSetup);
    }
}
