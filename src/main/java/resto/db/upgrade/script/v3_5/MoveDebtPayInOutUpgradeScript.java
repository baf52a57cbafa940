/*
 * Copies the pay-in and pay-out type GUIDs from each CafeSetup's ordermanSettings into its
 * waiterDebtSettings, and creates that block when it is absent. Setups without ordermanSettings
 * are skipped. Every other setup is written back, even when nothing in it changed. A non-null
 * value already present in waiterDebtSettings is never overwritten, so running the script again
 * leaves earlier results as they are.
 */
package resto.db.upgrade.script.v3_5;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class MoveDebtPayInOutUpgradeScript extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        for (XMLEntity cafeSetup : dao.loadAll("CafeSetup")) {
            // Without ordermanSettings there is no source for either value, so the setup is
            // neither changed nor saved.
            if (!cafeSetup.hasProperty("ordermanSettings")) continue;

            // The block must exist before the getProperty call below reads it back; reading it
            // first would fail on setups that never had debt settings.
            if (!cafeSetup.hasProperty("waiterDebtSettings")) {
                cafeSetup.createProperty("waiterDebtSettings");
            }

            XMLValue ordermanSettings = cafeSetup.getProperty("ordermanSettings");

            Guid payIn = null, payOut = null;

            if(ordermanSettings.hasProperty("payInType")){
                payIn = ordermanSettings.getProperty("payInType").getGuidValue();
            }

            if(ordermanSettings.hasProperty("payOutType")){
                payOut = ordermanSettings.getProperty("payOutType").getGuidValue();
            }

            XMLValue waiterDebtSettings = cafeSetup.getProperty("waiterDebtSettings");

            // The two checks work as a pair. A property created by the first check already holds
            // payIn, so the second check only acts on a property that existed with a null GUID.
            // For example, an existing payInType of null becomes payIn, while an existing non-null
            // GUID is kept.
            if (payIn != null) {
                if (!waiterDebtSettings.hasProperty("payInType")) {
                    waiterDebtSettings.createProperty("payInType").setGuidValue(payIn);
                }
                    if (waiterDebtSettings.getProperty("payInType").getGuidValue() == null) {
                    waiterDebtSettings.getProperty("payInType").setGuidValue(payIn);
                }
            }
            // Same pair of checks as for payIn: create the property when it is missing, or fill it
            // when it exists with a null GUID.
            if (payOut != null) {
                if (!waiterDebtSettings.hasProperty("payOutType")) {
                    waiterDebtSettings.createProperty("payOutType").setGuidValue(payOut);
                }
                if (waiterDebtSettings.getProperty("payOutType").getGuidValue() == null) {
                    waiterDebtSettings.getProperty("payOutType").setGuidValue(payOut);
                }
            }

            // Runs for every setup that reached this point, including ones where both values were
            // null and nothing was copied.
            dao.update(cafeSetup);
        }
    }
}
