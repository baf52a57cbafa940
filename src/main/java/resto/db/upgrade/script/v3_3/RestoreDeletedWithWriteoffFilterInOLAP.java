/*
 * Looks up the OLAP report setting whose systemName is "PaymentTypes" and checks its
 * "DeletedWithWriteoff" filter entry. If that entry is missing or is not an exclude-values
 * criterion holding exactly the single string "Да", it is replaced with such a criterion and the
 * report is saved. runUpgradeScript finds the report with getPaymentTypesReport and checks it with
 * filterExistsAndIsCorrect, which relies on getFilter and filterIsCorrect. Only when the check
 * fails does it call restoreFilter and then dao.update. Both the check and the repair work on a
 * HashMap copy of the filters map, and only restoreFilter writes a map back.
 */
package resto.db.upgrade.script.v3_3;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Восстановление фильтра "DeletedWithWriteoff" у OLAP-отчета с системным именем "PaymentTypes", если он
 * сломан
 * Фильтр вот такой:
 * <k concreteClass="FilterExcludeValuesCriteria">
 *   <i concreteClass="java.lang.String">Да</i>
 * </k>
 */
public class RestoreDeletedWithWriteoffFilterInOLAP extends UpgradeScript {

    /**
     * When no matching report exists, the script ends without changes. A report that passes the
     * check is only logged, so a second run on a repaired report writes nothing.
     */
    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();
        final XMLEntity report = getPaymentTypesReport(dao);
        if (report == null) {
            return;
        }
        if (filterExistsAndIsCorrect(report)) {
            log().info("DeletedWithWriteoff filter in PaymentTypes is not broken");
        }
        else {
            log().info("DeletedWithWriteoff filter in PaymentTypes is broken");
            restoreFilter(report);
            // restoreFilter changes only the loaded entity, so without this update the repaired
            // filter would not be stored.
            dao.update(report);
        }
    }
    
    /**
     * Returns the first OlapReportSetting whose systemName is present, not null and equal to
     * "PaymentTypes", or null when none matches. Any later reports with the same name are ignored.
     */
    private XMLEntity getPaymentTypesReport(XMLEntityDao dao) {
        for (final XMLEntity report: dao.loadAll("OlapReportSetting")) {
            final XMLValue systemNameProp = report.tryGetProperty("systemName");
            if (systemNameProp != null && !systemNameProp.isNull() && "PaymentTypes".equals(systemNameProp.getStringValue())) {
                return report;
            }
        }
        return null;
    }
    
    /**
     * Compares each key's string value in a linear scan instead of calling Map.get, so the search
     * does not depend on how XMLValue keys compare for equality. Returns the first match or null.
     */
    private Map.Entry<XMLValue, XMLValue> getFilter(Map<XMLValue, XMLValue> filtersMap) {
        for (Map.Entry<XMLValue, XMLValue> mapEntry: filtersMap.entrySet()) {
            if ("DeletedWithWriteoff".equals(mapEntry.getKey().getStringValue())) {
                return mapEntry;
            }
        }
        return null;
    }
    
    
    /**
     * Each check returns false as soon as it fails. For example, a "values" list holding "Да"
     * twice fails the size check, and a single element whose concrete class is not
     * java.lang.String fails before its text is compared.
     */
    private boolean filterIsCorrect(XMLValue mapEntryValue) {
        if (mapEntryValue == null || mapEntryValue.isNull()) { return false; }
        if (!"FilterExcludeValuesCriteria".equals(mapEntryValue.getConcreteClassName())) {
            return false;
        }
        final XMLValue filterValuesListProp = mapEntryValue.tryGetProperty("values");
        if (filterValuesListProp == null || filterValuesListProp.isNull()) {
            return false;
        }
        final List<XMLValue> filterValuesList = filterValuesListProp.getCollectionValue();
        if ((filterValuesList == null) || (filterValuesList.size() != 1)) {
            return false;
        }
        final XMLValue filterValue = filterValuesList.get(0);
        if (filterValue == null || filterValue.isNull()) {
            return false;
        }
        if (!"java.lang.String".equals(filterValue.getConcreteClassName())) {
            return false;
        }
        if (!"Да".equals(filterValue.getStringValue())) {
            return false;
        }
        return true;
    }
    
    
    /**
     * A missing or null "filters" property counts as broken, so restoreFilter will then create the
     * property.
     */
    private boolean filterExistsAndIsCorrect(XMLEntity report) {
        final XMLValue filtersProp = report.tryGetProperty("filters");
        if (filtersProp == null || filtersProp.isNull()) {
            return false;
        }
        // проверяем копию карты фильтров, исходное значение свойства не затрагивается
        final Map<XMLValue, XMLValue> filtersMap = Maps.newHashMap(filtersProp.getMapValue());
        final Map.Entry<XMLValue, XMLValue> filter = getFilter(filtersMap);
        return ((filter != null) && filterIsCorrect(filter.getValue()));
    }
    
    /**
     * Builds a new criterion element "k" with one "i" value, then puts it into a copy of the
     * filters map under the DeletedWithWriteoff key; entries for other filters are copied over
     * unchanged.
     */
    private void restoreFilter(XMLEntity report) {
        final XMLValue filterCriteria = XMLValue.newEmptyValue("k");
        filterCriteria.setConcreteClassName("FilterExcludeValuesCriteria");
        final XMLValue filterValue = XMLValue.fromInnerXml("Да", "i");
        filterValue.setConcreteClassName(String.class.getName());
        // A singleton collection gives exactly one element, which matches the size check in
        // filterIsCorrect.
        filterCriteria.createProperty("values").setCollectionValue(Collections.singleton(filterValue));
        // getOrCreateProperty covers the case where the check failed because "filters" was absent.
        final XMLValue filtersProp = report.getOrCreateProperty("filters");
        final Map<XMLValue, XMLValue> filtersMap = Maps.newHashMap(filtersProp.getMapValue());
        final Map.Entry<XMLValue, XMLValue> currentFilter = getFilter(filtersMap);
        if (currentFilter == null) {
            // фильтра нет - создаем ключ вручную
            filtersMap.put(XMLValue.fromInnerXml("DeletedWithWriteoff", "k"), filterCriteria);
        }
        else {
            // фильтр есть - сохраняем существующий ключ, меняем только значение
            filtersMap.put(currentFilter.getKey(), filterCriteria);
        }
        // The whole map value of the property is replaced with the modified copy.
        filtersProp.setMapValue(filtersMap);
    }
}
