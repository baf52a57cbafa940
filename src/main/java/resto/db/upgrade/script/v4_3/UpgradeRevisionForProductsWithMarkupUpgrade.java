/*
 * On chain databases only, re-saves every Product entity whose markupSettings map is not empty,
 * without changing any property; products with no markupSettings or an empty map are not saved.
 */
package resto.db.upgrade.script.v4_3;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

/**
 * В сети пересохраняет продукты с непустыми настройками наценки (markupSettings).
 *
 */
public class UpgradeRevisionForProductsWithMarkupUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (!isChain()) {
            return;
        }

        List<XMLEntity> products = getXmlDao().loadAll("Product");
        for (XMLEntity product : products) {
            XMLValue markupSettings = product.tryGetProperty("markupSettings");
            // The null check comes first, so getMapValue is only called on a property that is
            // present.
            if (markupSettings != null && !markupSettings.getMapValue().isEmpty()) {
                getXmlDao().saveOrUpdate(product);
            }
        }
    }
}
