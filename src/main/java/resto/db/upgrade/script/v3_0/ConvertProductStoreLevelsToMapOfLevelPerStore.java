/*
 * Copies each Product's minimalStoreBalanceLevel and maximalStoreBalanceLevel into
 * defaultMinimumStoreBalanceLevel and defaultMaximumStoreBalanceLevel. For each non-null source
 * value, the target property is created if absent and set to the same decimal. The old properties
 * are left in place, and every product is updated whether or not anything was copied.
 */
package resto.db.upgrade.script.v3_0;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class ConvertProductStoreLevelsToMapOfLevelPerStore extends UpgradeScript  {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        List<XMLEntity> products = dao.loadAll("Product");

        for (XMLEntity product : products) {
            XMLValue minimalStoreBalanceLevel = product.tryGetProperty("minimalStoreBalanceLevel");
            XMLValue maximalStoreBalanceLevel = product.tryGetProperty("maximalStoreBalanceLevel");

            // A missing or null minimum leaves the default minimum untouched, so an existing
            // default is not overwritten with null.
            if (minimalStoreBalanceLevel != null && !minimalStoreBalanceLevel.isNull()) {
                safeCreateProperty(product, "defaultMinimumStoreBalanceLevel");
                XMLValue defaultMinimumStoreBalanceLevel = product.tryGetProperty("defaultMinimumStoreBalanceLevel");

                // The property is read again after safeCreateProperty because that helper returns
                // nothing.
                if (defaultMinimumStoreBalanceLevel != null) {
                    defaultMinimumStoreBalanceLevel.setBigDecimalValue(minimalStoreBalanceLevel.getBigDecimalValue());
                }
            }
            // The maximum follows the same rule: a missing or null source leaves
            // defaultMaximumStoreBalanceLevel as it was.
            if (maximalStoreBalanceLevel != null && !maximalStoreBalanceLevel.isNull()) {
                safeCreateProperty(product, "defaultMaximumStoreBalanceLevel");
                XMLValue defaultMaximumStoreBalanceLevel = product.tryGetProperty("defaultMaximumStoreBalanceLevel");

                if (defaultMaximumStoreBalanceLevel != null) {
                    defaultMaximumStoreBalanceLevel.setBigDecimalValue(maximalStoreBalanceLevel.getBigDecimalValue());
                }
            }

            // This runs for every product, including those with neither level set.
            dao.update(product);
        }
    }

    /**
     * Creates the property only when the product lacks it, so an existing property and its value
     * stay in place.
     */
    private static void safeCreateProperty(XMLEntity product, String propertyName) {
        if (!product.hasProperty(propertyName)) {
            product.createProperty(propertyName);
        }
    }
}
