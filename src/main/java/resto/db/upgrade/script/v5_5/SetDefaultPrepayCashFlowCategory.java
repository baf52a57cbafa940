/*
 * Sets CafeSetup's prepayCashFlowCategory to the predefined prepay cash-flow category GUID and
 * saves CafeSetup; with no CafeSetup it logs and returns.
 */
package resto.db.upgrade.script.v5_5;

import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.log4j.RestoLogger;

public class SetDefaultPrepayCashFlowCategory extends UpgradeScript {
    public static final RestoLogger LOG = RestoLogger.getLogger(SetDefaultPrepayCashFlowCategory.class);

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();

        final XMLEntity cafeSetup = dao.tryLoadSingleton("CafeSetup");
        if (cafeSetup == null) {
            LOG.info("CafeSetup not found, nothing to do");
            return;
        }
        // No existing value is checked before setGuidValue, unlike the blank checks in the
        // QuickLabels scripts.
        XMLValue prepayCashFlowCategory = cafeSetup.tryCreateProperty("prepayCashFlowCategory");
        prepayCashFlowCategory.setGuidValue(PredefinedGuids.CASHFLOW_CATEGORY_PREPAY_GUID.getId());

        dao.update(cafeSetup);
    }
}
