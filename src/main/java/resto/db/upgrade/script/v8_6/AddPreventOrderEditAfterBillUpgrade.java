/*
 * Sets preventOrderEditAfterBill to true in the CafeSetup singleton when the property is null,
 * then saves it. A value already stored, true or false, is kept and nothing is written.
 */
package resto.db.upgrade.script.v8_6;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class AddPreventOrderEditAfterBillUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        XMLEntity cafeSetup = dao.loadSingleton("CafeSetup");
        if (cafeSetup.isPropertyNull("preventOrderEditAfterBill")) {
            cafeSetup.tryCreateProperty("preventOrderEditAfterBill").setBooleanValue(true);
            dao.update(cafeSetup);
        }
    }

    @Override
    public @NotNull String getId() {
        return "AddPreventOrderEditAfterBillUpgrade2";
    }

}
