/*
 * Replaces the CafeSetup boolean orderTypeFillRequired with the string property
 * orderTypeFillRequirements: true becomes FILL_ON_ORDER_CREATE and false becomes NOT_REQUIRED.
 */
package resto.db.upgrade.script.v3_7;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class UpdateOrderTypeFillSettings extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        XMLEntity cafeSetup = dao.loadSingleton("CafeSetup");

        // After a successful run the old property is gone, so a repeated run returns here without
        // changes.
        if (!cafeSetup.hasProperty("orderTypeFillRequired"))
            return;

        // The value is read before the delete on the next line, which would otherwise lose it.
        boolean orderTypeFillRequired = cafeSetup.getProperty("orderTypeFillRequired").getBooleanValue();
        cafeSetup.deleteProperty("orderTypeFillRequired");

        XMLValue orderTypeFillRequirementsProperty = cafeSetup.createProperty("orderTypeFillRequirements");
        if (orderTypeFillRequired)
            orderTypeFillRequirementsProperty.setStringValue("FILL_ON_ORDER_CREATE");
        else
            orderTypeFillRequirementsProperty.setStringValue("NOT_REQUIRED");

        dao.update(cafeSetup);
    }
}
