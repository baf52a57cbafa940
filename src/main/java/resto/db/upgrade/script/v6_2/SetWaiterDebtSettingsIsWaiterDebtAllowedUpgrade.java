/*
 * Fills in the debt settings nested in the CafeSetup singleton. It stops with a log message when
 * CafeSetup or its waiterDebtSettings property is missing. Otherwise it derives
 * isWaiterDebtAllowed, supplies defaults for the courier properties, and saves CafeSetup once at
 * the end.
 */
package resto.db.upgrade.script.v6_2;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.log4j.RestoLogger;
import resto.utils.math.Decimal;

public class SetWaiterDebtSettingsIsWaiterDebtAllowedUpgrade extends UpgradeScript {
    public static final RestoLogger LOG = RestoLogger.getLogger(SetWaiterDebtSettingsIsWaiterDebtAllowedUpgrade.class);

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        XMLEntity cafeSetup = dao.tryLoadSingleton("CafeSetup");
        if (cafeSetup == null) {
            LOG.info("CafeSetup not found, nothing to do");
            return;
        }

        XMLValue waiterDebtSettings = cafeSetup.tryGetProperty("waiterDebtSettings");
        if (waiterDebtSettings == null) {
            LOG.info("waiterDebtSettings not found, nothing to do");
            return;
        }

        // Debt is allowed only when both the pay-in and the pay-out type are set; for example, a
        // non-null payInType with a null payOutType gives false.
        boolean isWaiterDebtAllowed = !waiterDebtSettings.isPropertyNull("payInType") && !waiterDebtSettings.isPropertyNull("payOutType");
        // Unlike the lines below, the value is set on the returned property every time, so an
        // existing isWaiterDebtAllowed is replaced by the derived one.
        waiterDebtSettings.getOrCreateProperty("isWaiterDebtAllowed").setBooleanValue(isWaiterDebtAllowed);
        // From here on, defaults are handed to getOrCreateProperty as initializers rather than set
        // on its result: flags get fixed values, both thresholds zero and
        // payOutForCourierChangeType null.
        waiterDebtSettings.getOrCreateProperty("isCourierDebtAllowed", p -> p.setBooleanValue(false));
        waiterDebtSettings.getOrCreateProperty("payOutForCourierChangeType", XMLValue::makeNull);
        waiterDebtSettings.getOrCreateProperty("isGreaterThanDebtSumAllowed", p -> p.setBooleanValue(true));
        waiterDebtSettings.getOrCreateProperty("needPrintServiceChequeOnPayOut", p -> p.setBooleanValue(true));
        waiterDebtSettings.getOrCreateProperty("checkSumDebtForCourier", p -> p.setBooleanValue(false));
        waiterDebtSettings.getOrCreateProperty("warningThresholdOfDebtSumForCourier", p -> p.setDecimalValue(Decimal.ZERO));
        waiterDebtSettings.getOrCreateProperty("blockingThresholdOfDebtSumForCourier", p -> p.setDecimalValue(Decimal.ZERO));

        dao.update(cafeSetup);
    }
}
