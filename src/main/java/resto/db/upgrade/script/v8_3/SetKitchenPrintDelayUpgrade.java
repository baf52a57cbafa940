/*
 * Sets kitchenPrintDelaySeconds to 0 on each CafeSetup entity that has no value for it. It loads
 * all of them through the XML DAO and updates only those it changed.
 */
package resto.db.upgrade.script.v8_3;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

/**
 * Добавляет поле kitchenPrintDelaySeconds для CafeSetup со значением по умолчанию 0.
 *
 */
public class SetKitchenPrintDelayUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        List<XMLEntity> cafeSetups = dao.loadAll("CafeSetup");
        for (XMLEntity cafeSetup : cafeSetups) {
            // Entities that already have a value, including a nonzero delay, are skipped, so a
            // repeat run writes nothing.
            if (!cafeSetup.isPropertyNull("kitchenPrintDelaySeconds"))
                continue;
            cafeSetup.createProperty("kitchenPrintDelaySeconds").setIntValue(0);
            dao.update(cafeSetup);
        }
    }
}
