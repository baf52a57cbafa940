/*
 * Loads the single CafeSetup entity and, if it has no showFullKitchenProductComment property,
 * creates that property as false and saves the entity; if the property already exists, nothing is
 * written.
 */
package resto.db.upgrade.script.v8_5;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class AddShowFullKitchenProductCommentUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        XMLEntity cafeSetup = dao.loadSingleton("CafeSetup");

        if (cafeSetup.tryGetProperty("showFullKitchenProductComment") == null) {
            cafeSetup.createProperty("showFullKitchenProductComment").setBooleanValue(false);
            dao.update(cafeSetup);
        }
    }
}
