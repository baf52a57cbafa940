/*
 * Sets unitCapacity to 1 on each Product whose mainUnit equals the measure unit id returned by
 * getLiterMeasureUnitId. The id is resolved once before the scan, and only matched products are
 * written back, in a single updateAll.
 */
package resto.db.upgrade.script.v3_0;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class InitializeUnitCapacityForProducts extends UpgradeScript {
    protected InitializeUnitCapacityForProducts() {
        super("InitializeUnitCapacityForProducts2");
    }

    @Override
    public void runUpgradeScript() throws Exception {
        String literId = getLiterMeasureUnitId();
        List<XMLEntity> products = getXmlDao().loadAll("Product");

        List<XMLEntity> updatedProducts = Lists.newArrayList();

        for (XMLEntity product : products) {
            XMLValue mainUnit = product.tryGetProperty("mainUnit");
            if (mainUnit == null) {
                continue;
            }

            String mainUnitString = mainUnit.getStringValue();

            if (mainUnitString == null) {
                continue;
            }
            // mainUnit is compared as a string with the formatted Guid, so a match requires both
            // to use the same text form.
            if (mainUnitString.equals(literId)) {
                XMLValue unitCapacity = product.getOrCreateProperty("unitCapacity");
                unitCapacity.setBigDecimalValue(BigDecimal.ONE);
                updatedProducts.add(product);
            }
        }
        // Only products that received a capacity are passed, so other products are not rewritten.
        getXmlDao().updateAll(updatedProducts);
    }

    /**
     * Returns the formatted id of the first not-deleted MeasureUnit whose systemName equals "lt"
     * ignoring case, so "LT" also matches. Units without a systemName are skipped.
     */
    private String getLiterMeasureUnitId() {
        List<XMLEntity> measureUnits = getXmlDao().loadAllNotDeleted("MeasureUnit");

        for (XMLEntity measureUnit : measureUnits) {
            XMLValue systemName = measureUnit.tryGetProperty("systemName");
            if (systemName == null) {
                continue;
            }

            if ("lt".equalsIgnoreCase(systemName.getStringValue())) {
                return measureUnit.getId().format();
            }
        }
        // When no unit matches, this fixed id is returned, and the product scan compares against
        // it instead.
        return "69859c74-db72-b006-cba5-326cf6f4fc6e";
    }
}
