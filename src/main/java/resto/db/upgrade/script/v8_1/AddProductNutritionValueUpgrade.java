/*
 * Converts each Product's four flat nutrition amounts into a nutritionValues collection holding a
 * single entry whose departments and productSize are null. It also sets
 * isNutritionValueAutoCalculated to false and saves the product. Products that already have a
 * nutritionValues property are skipped, so running the script again leaves converted products
 * alone.
 */
package resto.db.upgrade.script.v8_1;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class AddProductNutritionValueUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao xmlDao = getXmlDao();
        for (XMLEntity product : xmlDao.iterateAll("Product")) {
            XMLValue nutritionValuesProperty = product.tryGetProperty("nutritionValues");
            if (nutritionValuesProperty != null) {
                continue;
            }

            // Each call reads one legacy property and removes it. A missing or null amount becomes
            // zero: a product with only energyAmount 250 ends up with fiber, fat and carbohydrate
            // at 0.
            BigDecimal energyAmount = getNutritionValueAndDeleteProperty(product, "energyAmount");
            BigDecimal fiberAmount = getNutritionValueAndDeleteProperty(product, "fiberAmount");
            BigDecimal fatAmount = getNutritionValueAndDeleteProperty(product, "fatAmount");
            BigDecimal carbohydrateAmount = getNutritionValueAndDeleteProperty(product, "carbohydrateAmount");

            //заполняем из старых значений дефолтный нутрициент
            List<XMLValue> nutritionValues = new ArrayList<>();
            // A single entry is built per product from the four amounts read above.
            XMLValue nutritionValue = XMLValue.newEmptyValue("i");
            nutritionValue.createProperty("departments").makeNull();
            nutritionValue.createProperty("productSize").makeNull();
            nutritionValue.createProperty("energyAmount").setBigDecimalValue(energyAmount);
            nutritionValue.createProperty("fiberAmount").setBigDecimalValue(fiberAmount);
            nutritionValue.createProperty("fatAmount").setBigDecimalValue(fatAmount);
            nutritionValue.createProperty("carbohydrateAmount").setBigDecimalValue(carbohydrateAmount);
            nutritionValues.add(nutritionValue);

            product.getOrCreateProperty("nutritionValues").setCollectionValue(nutritionValues);
            product.getOrCreateProperty("isNutritionValueAutoCalculated").setBooleanValue(false);
            xmlDao.update(product);
        }

        // При репликации с RMS явно требуем принудительно реплицировать класс Product:
        if (isReplicatingRMS()) {
            addForcedReplicationClass("Product");
        }
    }

    @Nullable
    private BigDecimal getNutritionValueAndDeleteProperty(XMLEntity product, String propertyName) {
        BigDecimal amount = product.tryGetPropertyValue(propertyName, XMLValue::getBigDecimalValue);
        // The property is deleted whether or not it held a value, so none of the four legacy
        // properties is left on a converted product.
        product.tryDeleteProperty(propertyName);
        return amount == null ? BigDecimal.ZERO : amount;
    }
}
