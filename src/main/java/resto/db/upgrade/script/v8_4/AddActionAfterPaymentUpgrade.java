/*
 * Gives the CafeSetup singleton an afterPaymentTack value of PREVIOUS_PAGE when the property is
 * null, and leaves any existing value alone.
 */
package resto.db.upgrade.script.v8_4;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

/**
 *
 * Добавляет поле afterPaymentTack для CafeSetup
 *
 */
public class AddActionAfterPaymentUpgrade extends UpgradeScript {

    public AddActionAfterPaymentUpgrade() {
    }

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        XMLEntity cafeSetup = dao.loadSingleton("CafeSetup");
        // The update is written only when the default is added, so repeat runs make no changes.
        if (cafeSetup.isPropertyNull("afterPaymentTack")) {
            cafeSetup.createProperty("afterPaymentTack").setStringValue("PREVIOUS_PAGE");
            dao.update(cafeSetup);
        }
    }
}
