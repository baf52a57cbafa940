/*
 * Sets the paymentItemCategory property of the CafeSetup singleton, obtained through
 * tryCreateProperty, to the id of the predefined payment item category, replacing any value it
 * held, then saves the entity; without a CafeSetup the script only logs and returns.
 */
package resto.db.upgrade.script.v6_2;

import org.apache.log4j.Logger;

import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class SetCafeSetupDefaultPaymentItemCategoryUpgrade extends UpgradeScript {
    public static final Logger LOG = Logger.getLogger(SetCafeSetupDefaultPaymentItemCategoryUpgrade.class);
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        XMLEntity cafeSetup = dao.tryLoadSingleton("CafeSetup");
        if (cafeSetup == null) {
            LOG.info("CafeSetup not found, nothing to do");
            return;
        }

        cafeSetup.tryCreateProperty("paymentItemCategory").setGuidValue(PredefinedGuids.PRODUCT_ITEM_CATEGORY_PAYMENT.getId());

        dao.update(cafeSetup);
    }
}
