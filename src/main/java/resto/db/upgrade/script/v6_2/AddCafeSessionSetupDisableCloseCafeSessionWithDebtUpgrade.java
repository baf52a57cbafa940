/*
 * Adds a disableCloseCafeSessionWithDebt flag, with false as its value, inside the
 * cafeSessionSetup property of the CafeSetup singleton, then saves the singleton back. If
 * CafeSetup has no cafeSessionSetup property, the script returns without writing anything.
 */
package resto.db.upgrade.script.v6_2;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Добавление опции "Запретить закрывать смену, если существуют задолженности"
 */
public class AddCafeSessionSetupDisableCloseCafeSessionWithDebtUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        XMLEntity cafeSetup = dao.loadSingleton("CafeSetup");
        XMLValue cafeSessionSetup = cafeSetup.tryGetProperty("cafeSessionSetup");
        if (cafeSessionSetup == null) {
            return;
        }

        cafeSessionSetup.getOrCreateProperty(
                "disableCloseCafeSessionWithDebt", (value) -> value.setBooleanValue(false)
        );

        dao.update(cafeSetup);
    }
}
