/*
 * Nulls maximalStoreBalanceLevel on each Product where DecimalUtils.isNullOrZero reports true for
 * its decimal value. Changed products are collected and written back in one updateAll call.
 */
package resto.db.upgrade.script.v2_6;

import com.google.common.collect.Lists;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.utils.DecimalUtils;

public class ConvertZerosToNullsInNomenclature extends UpgradeScript {

    public ConvertZerosToNullsInNomenclature() {
        super("ConvertZerosToNullsInNomenclature2");
    }

    @Override
    public void runUpgradeScript() throws Exception {
        List<XMLEntity> products = getXmlDao().loadAll("Product");
        List<XMLEntity> updatedProducts = Lists.newArrayList();

        for (XMLEntity product : products) {
            XMLValue maxLevel = product.tryGetProperty("maximalStoreBalanceLevel");
            if (maxLevel == null) {
                continue;
            }
            // A value of 0 is made null and the product is queued; a nonzero value such as 5 is
            // left as it is.
            if (DecimalUtils.isNullOrZero(maxLevel.getBigDecimalValue())) {
                maxLevel.makeNull();
                updatedProducts.add(product);
            }
        }

        // Only changed products are passed, so untouched products are not rewritten.
        getXmlDao().updateAll(updatedProducts);
    }
}
