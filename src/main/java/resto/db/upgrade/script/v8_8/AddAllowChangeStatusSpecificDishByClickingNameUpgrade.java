/*
 * Sets the CafeSetup singleton's allowChangeStatusSpecificDishByClickingName property to true when
 * the property is absent, and saves the entity only in that case.
 */
package resto.db.upgrade.script.v8_8;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class AddAllowChangeStatusSpecificDishByClickingNameUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao xmlDao = this.getXmlDao();
        XMLEntity cafeSetup = xmlDao.loadSingleton("CafeSetup");

        // If the property already exists, even with a null value, nothing is changed, so a second
        // run writes nothing.
        if (cafeSetup.tryGetProperty("allowChangeStatusSpecificDishByClickingName") == null) {
            cafeSetup.createProperty("allowChangeStatusSpecificDishByClickingName").setBooleanValue(true);
            xmlDao.update(cafeSetup);
        }
    }
}
