/*
 * Adds open price limits to the CafeSetup singleton. minOpenPriceLimit gets zero when it is
 * absent, and maxOpenPriceLimit gets 1,000,000 when it is absent or null. The entity is saved only
 * if something changed, and getId returns a fixed literal.
 */
package resto.db.upgrade.script.v9_0;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class AddCafeSetupOpenPriceLimitUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao xmlDao = this.getXmlDao();
        XMLEntity cafeSetup = xmlDao.loadSingleton("CafeSetup");
        boolean runUpdate = false;

        // An existing minOpenPriceLimit is kept even if its value is null, unlike the maximum
        // below.
        if (cafeSetup.tryGetProperty("minOpenPriceLimit") == null) {
            cafeSetup.createProperty("minOpenPriceLimit").setBigDecimalValue(BigDecimal.ZERO);
            runUpdate = true;
        }

        XMLValue maxOpenPriceLimitProperty = cafeSetup.tryGetProperty("maxOpenPriceLimit");
        if (maxOpenPriceLimitProperty == null) {
            cafeSetup.createProperty("maxOpenPriceLimit").setBigDecimalValue(new BigDecimal(1_000_000));
            runUpdate = true;
        }
        else if (maxOpenPriceLimitProperty.isNull()) {
            // свойство есть, но пустое - выставляем дефолтное значение
            maxOpenPriceLimitProperty.setBigDecimalValue(new BigDecimal(1_000_000));
            runUpdate = true;
        }

        // Example: the minimum is present and the maximum is present but null. Only the else
        // branch sets runUpdate, and a single update stores 1,000,000.
        if (runUpdate) {
            xmlDao.update(cafeSetup);
        }
    }

    @NotNull
    @Override
    public String getId() {
        return "AddCafeSetupOpenPriceLimitUpgrade2";
    }
}
