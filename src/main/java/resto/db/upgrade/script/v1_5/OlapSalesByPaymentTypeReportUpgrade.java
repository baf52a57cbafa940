/*
 * Gives the sales OLAP preset that has this exact name a default filter. The filter excludes the
 * value "Да" of DeletedWithWriteoff. It is added only when the preset's filters map is empty, so a
 * preset with any filter keeps its own, and a rerun changes nothing once the filter is there.
 */
package resto.db.upgrade.script.v1_5;

import java.util.Collections;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

@SuppressWarnings("UnusedDeclaration")
public class OlapSalesByPaymentTypeReportUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        for (XMLEntity preset : dao.loadAll("OlapReportSetting")) {
            // Both properties are checked with hasProperty before being read, so presets lacking
            // either are skipped.
            if (preset.hasProperty("reportId") && "salesOlapConfig".equals(preset.getProperty("reportId").getStringValue())
                    && preset.hasProperty("name") && "Выручка по типам оплат".equals(preset.getProperty("name").getStringValue())) {
                XMLValue filters = preset.getOrCreateProperty("filters");
                // The update happens only inside this check, so presets that already have filters
                // are not saved.
                if (filters.getMapValue().isEmpty()) {
                    XMLValue filterCriteria = XMLValue.newEmptyValue("k");
                    filterCriteria.setConcreteClassName("FilterExcludeValuesCriteria");
                    // The excluded value is typed explicitly as java.lang.String.
                    XMLValue filterValue = XMLValue.fromInnerXml("Да", "i");
                    filterValue.setConcreteClassName(String.class.getName());
                    filterCriteria.createProperty("values").setCollectionValue(Collections.singleton(filterValue));

                    filters.setMapValue(Collections.singletonMap(
                            XMLValue.fromInnerXml("DeletedWithWriteoff", "k"),
                            filterCriteria));

                    dao.update(preset);
                }
            }
        }
    }
}
