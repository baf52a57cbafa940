/*
 * Removes the DISH_SALES_BYCAT and SESSION_SALES_BYCAT entries from the reports map of the
 * CafeSetup session setup and saves the entity. The setup is read from cafeSessionSetup, or from
 * closeCafeSessionSetup when that property is absent; if neither exists, nothing changes.
 */
package resto.db.upgrade.script.v2_0;

import java.util.Map;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Удаление старых отчетов 'Продажи блюд по категориям', 'Продажи за смену по категориям'
 */
public class DropDishSalesByCatAndSessionSalesByCatReportsFromCafeSessionSetup extends UpgradeScript {

    private static final String DISH_SALES_BYCAT = "DISH_SALES_BYCAT";
    private static final String SESSION_SALES_BYCAT = "SESSION_SALES_BYCAT";

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();

        final XMLEntity xmlEntity = dao.loadSingleton("CafeSetup");
        XMLValue cafeSessionSetup = xmlEntity.tryGetProperty("cafeSessionSetup");
        if (cafeSessionSetup == null) { // старое название свойства
            cafeSessionSetup = xmlEntity.tryGetProperty("closeCafeSessionSetup");
        }
        if (cafeSessionSetup == null)
            return;
        final XMLValue reports = cafeSessionSetup.getProperty("reports");

        // The map is decoded to string keys so entries can be removed by name, then encoded back;
        // a key that is not present is simply not removed.
        final Map<String, String> decodedMap = decodeMap(reports.getMapValue());
        decodedMap.remove(DISH_SALES_BYCAT);
        decodedMap.remove(SESSION_SALES_BYCAT);
        reports.setMapValue(encodeMap(decodedMap));
        dao.update(xmlEntity);
    }
}
