/*
 * Gives every Product entity whose markupSettings property is null a cleared value in its place.
 * Only those entities are saved.
 */
package resto.db.upgrade.script.v1_5;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

@SuppressWarnings({"SpringJavaAutowiredMembersInspection", "UnusedDeclaration"})
public class ProductMarkupSettingsUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        // The extra array is passed to loadAll along with Product.
        for (XMLEntity entity : dao.loadAll("Product",
                new String[]{"ProductGroup"})) {
            if (entity.isPropertyNull("markupSettings")) {
                XMLValue markupSettings = entity.getOrCreateProperty("markupSettings");
                markupSettings.clearValue();
                dao.update(entity);
            }
        }
    }
}
