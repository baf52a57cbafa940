/*
 * Sets hideInFront to false on every PayInOutType, then writes the whole loaded list back in one
 * updateAll call after the loop.
 */
package resto.db.upgrade.script.v2_3;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;

public class AddHideInFrontFieldForPayInOutType extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        List<XMLEntity> payInOutTypes = getXmlDao().loadAll("PayInOutType");
        for (XMLEntity payInOutType : payInOutTypes) {
            payInOutType.createProperty("hideInFront").setBooleanValue(false);
        }
        getXmlDao().updateAll(payInOutTypes);
    }
}
