/*
 * Loads every OlapReportSetting. For presets that pass the three nested property checks, it
 * rebuilds the filter map and writes the preset back through the DAO; all other presets are left
 * unchanged. Each entry of the old map is either carried over as it is or swapped for the new
 * single-value filter, and the rebuilt map then replaces the old map on the same filters property.
 */
package resto.db.upgrade.script.v2_1;

import com.google.common.collect.Maps;

import java.util.Map;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * В пресетах OLAP-отчетов StoresPnL и DepartmentsPnL фильтр по "Account.GroupEnum" заменяется
 * фильтром по "Account.Group" со значением Доходы/Расходы.
 */
public class ChangeOlapPandLFilterColumn extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        for (XMLEntity preset : dao.loadAll("OlapReportSetting")) {
            if (preset.hasProperty("reportId")) {
                if ("transactionsOlapConfig".equals(preset.getProperty("reportId").getStringValue())) {
                    if (preset.hasProperty("systemName")) {
                        if ("StoresPnL".equals(preset.getProperty("systemName").getStringValue()) ||
                                "DepartmentsPnL".equals(preset.getProperty("systemName").getStringValue())) {
                            XMLValue filtersProp = preset.getProperty("filters");
                            Map<XMLValue, XMLValue> curFilters = filtersProp.getMapValue();
                            // A separate map is filled instead of changing curFilters while its
                            // entry set is being iterated. The replacement also goes under a
                            // different key, so the old key would otherwise have to be removed in
                            // the middle of the loop.
                            Map<XMLValue, XMLValue> newFilters = Maps.newHashMap();

                            for (Map.Entry<XMLValue, XMLValue> filter : curFilters.entrySet()) {
                                if ("Account.GroupEnum".equals(filter.getKey().getStringValue())) {
                                    XMLValue newFilter = XMLValue.fromInnerXmlWithConcreteType("", "v", "FilterSingleValueCriteria");
                                    XMLValue filterValue = newFilter.createProperty("value");
                                    filterValue.setStringValue("Доходы/Расходы");
                                    filterValue.setConcreteClassName(String.class.getName());
                                    // The entry is stored under a freshly built Account.Group key,
                                    // which drops the Account.GroupEnum key from the result.
                                    newFilters.put(XMLValue.fromInnerXml("Account.Group", "k"), newFilter);
                                } else {
                                    newFilters.put(filter.getKey(), filter.getValue());
                                }
                            }
                            filtersProp.setMapValue(newFilters);
                            // Every matching preset is updated, including one without a GroupEnum
                            // filter, which is saved with a map equal to the old one.
                            getXmlDao().update(preset);
                        }
                    }
                }
            }
        }
    }

}
