/*
 * Calls getOrCreateProperty with a default for type and name on every Product, then saves each
 * product whether or not anything changed.
 */
package resto.db.upgrade.script.v1_5;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class ProductTypeUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        List<XMLEntity> products = dao.loadAll("Product");
        for (XMLEntity product : products) {
            product.getOrCreateProperty("type", "DISH");
            // The default name is a fixed placeholder text.
            product.getOrCreateProperty("name", "Неизвестный продукт");
            dao.update(product);
        }
    }
}
