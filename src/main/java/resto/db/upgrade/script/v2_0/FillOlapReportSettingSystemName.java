/*
 * Sets the systemName property on every stored OlapReportSetting entity by looking up its name
 * property in a fixed table of report names. Each preset is saved with its own update call right
 * after it is changed.
 */
package resto.db.upgrade.script.v2_0;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class FillOlapReportSettingSystemName extends UpgradeScript {
    /**
     * Keys are matched exactly against the preset name as read back (the ampersand unescaped).
     */
    private static final Map<String, String> NAME_TO_RESOURCE_ID = ImmutableMap.<String, String>builder()
            .put("Выручка за блюда по кассам", "TerminalDishSales")
            .put("Почасовая выручка", "HourRevenue")
            .put("Выручка по категориям блюд", "DishCategories")
            .put("Выручка станций по дням", "DailyTerminalSales")
            .put("Выручка по дням", "DailyRevenue")
            .put("Выручка по официантам", "WaitersRevenue")
            .put("Выручка по типам оплат", "PaymentTypes")
            .put("P&L по подразделениям", "DepartmentsPnL")
            .put("P&L по складам", "StoresPnL").build();
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        for(XMLEntity preset: dao.loadAll("OlapReportSetting")) {
            String name = preset.getProperty("name").getStringValue();
            // The lookup is exact and case-sensitive, so a preset whose name was renamed or
            // differs by one character is not matched. Any name that is not a key yields null, and
            // that null is what gets written into systemName.
            String systemName = NAME_TO_RESOURCE_ID.get(name);
            preset.getOrCreateProperty("systemName").setStringValue(systemName);
            dao.update(preset);
        }
    }
}
