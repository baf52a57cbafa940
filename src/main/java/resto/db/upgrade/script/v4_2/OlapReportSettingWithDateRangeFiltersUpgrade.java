/*
 * Removes custom-period date range filters on three listed fields from every OlapReportSetting.
 * For each setting the filter map is scanned. The first FilterDateRangeCriteria on a listed field
 * with periodType CUSTOM is dropped by writing back a copy of the map without it, and the setting
 * is saved if anything changed. In chain mode any date range filter marks the setting changed, so
 * it is saved even when nothing is removed.
 */
package resto.db.upgrade.script.v4_2;

import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class OlapReportSettingWithDateRangeFiltersUpgrade extends UpgradeScript {

    private static final ImmutableSet<String> FIELDS_TO_CHANGE = ImmutableSet.<String>of(
            "SessionID.OperDay",
            "DateTime.OperDayFilter",
            "EventDate");

    @Override
    public void runUpgradeScript() throws Exception {
        List<XMLEntity> settingsXmlList = getXmlDao().loadAll("OlapReportSetting");
        for (XMLEntity olapXmlSetting : settingsXmlList) {
            XMLValue filtersProperty = olapXmlSetting.tryGetProperty("filters");
            if (filtersProperty == null) {
                continue;
            }

            boolean changed = false;
            Map<XMLValue, XMLValue> filterMap = filtersProperty.getMapValue();

            for (Map.Entry<XMLValue, XMLValue> e : filterMap.entrySet()) {
                XMLValue filterKey = e.getKey();
                XMLValue filterValue = e.getValue();

                // Null values and filters of other classes are skipped before the field name is
                // read.
                if (filterValue.isNull() || !"FilterDateRangeCriteria".equals(filterValue.getConcreteClassName())) {
                    continue; //Это не фильтр периода
                }

                //Для цепочки фильтр периода помечается как изменение
                if (isChain()) {
                    changed = true;
                }

                //Это фильтр периода - нужно обновить
                String fieldName = filterKey.getText();

                if (!FIELDS_TO_CHANGE.contains(fieldName)) continue;

                XMLValue periodType = filterValue.tryGetProperty("periodType"); // #NLS ignore
                if (periodType == null || !"CUSTOM".equals(periodType.getText())) {
                    //Не кастомный период, пропускаем
                    continue;
                }

                // The removal is made on a copy that is set back as a whole. The loop then stops,
                // so at most one filter is removed per setting.
                Map<XMLValue, XMLValue> newFilters = new HashMap<>(filterMap);
                newFilters.remove(filterKey);
                filtersProperty.setMapValue(newFilters);
                changed = true;
                break; //Карта фильтров заменена, дальше не перебираем
            }

            if (changed) {
                getXmlDao().saveOrUpdate(olapXmlSetting);
            }
        }
    }
}
