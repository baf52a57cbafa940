/*
 * Sets unitWeight to 1 on each Product whose mainUnit entity has isMainUnit set to true. Products
 * already holding 1 are skipped, so only products that change are written back. The script loads
 * every product through the XML DAO and follows each product's mainUnit reference to its
 * measure-unit entity before deciding.
 */
package resto.db.upgrade.script.v1_4;

import java.math.BigDecimal;
import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.DecimalUtils;

/**
 * Проставляет вес единицы = 1 у продуктов, основная единица измерения которых является базовой.
 */
public class FixKgProductUnitWeight extends UpgradeScript {

    public FixKgProductUnitWeight() {
        // The identifier passed to the base class is "FixKgProductUnitWeight2", which is not the
        // class name.
        super("FixKgProductUnitWeight2");
    }

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        final List<XMLEntity> productEntities = dao.loadAll("Product");
        for (XMLEntity productEntity : productEntities) {
            XMLEntity measureUnitProperty = dao.getXMLEntityProperty(productEntity, "mainUnit");
            // There is no null check here, so every product's mainUnit entity must carry an
            // isMainUnit property.
            boolean isMainUnit = measureUnitProperty.getProperty("isMainUnit").getBooleanValue();
            if (isMainUnit) {
                XMLValue value = productEntity.tryGetProperty("unitWeight");
                // A missing unitWeight falls through to be created, and so does a value other than
                // 1.
                if (value != null && DecimalUtils.areEqual(BigDecimal.ONE, value.getBigDecimalValue())) {
                    continue;
                }
                productEntity.getOrCreateProperty("unitWeight").setBigDecimalValue(BigDecimal.ONE);
                dao.update(productEntity);
            }
        }
    }
}
