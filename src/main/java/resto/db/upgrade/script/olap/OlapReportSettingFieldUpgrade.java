/*
 * Renames fields in every stored OlapReportSetting entity, using the rules a subclass returns from
 * getFieldsToChange. Each setting is run through every rule in turn. When a rule's report name
 * matches the setting's reportType text, matching entries in the row, column and aggregate field
 * lists are rewritten. When needUpgradeFilter returns true, the filter keyed by the old field is
 * also rebuilt under the new name through convertFilterValue. A setting is saved only if at least
 * one rule changed it.
 */
package resto.db.upgrade.script.olap;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

/**
 * Скрипт для миграции настроек отчетов ОЛАП
 */
public abstract class OlapReportSettingFieldUpgrade<T extends FieldUpgradeData> extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        // When isReplicatingRMS holds, OlapReportSetting is registered through
        // addForcedReplicationClass before any setting is loaded or changed.
        if (isReplicatingRMS())
            addForcedReplicationClass("OlapReportSetting");

        final List<XMLEntity> settingsXmlList = getXmlDao().loadAll("OlapReportSetting");
        for (XMLEntity olapXmlSetting : settingsXmlList) {
            boolean changed = false;
            for (T field : getFieldsToChange()) {
                // upgradeSetting is the left operand so it runs for every rule even after changed
                // is already true; swapping the operands would short-circuit and skip the
                // remaining rules.
                changed = upgradeSetting(olapXmlSetting, field) || changed;
            }
            if (changed) getXmlDao().saveOrUpdate(olapXmlSetting);
        }
    }

    /**
     * Возвращает список изменений, которые надо произвести для текущего скрипта.
     */
    @NotNull
    protected abstract Iterable<T> getFieldsToChange();

    /**
     * Требуется ли обрабатывать фильтры
     */
    protected boolean needUpgradeFilter() {
        // With this default, upgradeSetting never reads filters, and only the three field lists
        // are renamed.
        return false;
    }

    /**
     * Переход от старого значения к новому. Возвращает, удалось ли преобразовать фильтр.
     */
    protected boolean convertFilterValue(T field, XMLValue oldXmlValue, XMLValue newXmlValue) {
        // This default rejects every value. A subclass that enables needUpgradeFilter without
        // overriding it gets single-value filters removed and multi-value filters left with an
        // empty values list.
        return false;
    }

    /**
     * Обновить рассматриваемое поле.
     * @return Надо ли сохранять   изменения.
     */
    private boolean upgradeSetting(XMLEntity olapXmlSetting, T field) {
        final XMLValue reportTypeProperty = olapXmlSetting.tryGetProperty("reportType");
        // A setting with no reportType, or with a different report name, is skipped for this rule.
        if (reportTypeProperty == null || !field.olapReportsName.equals(reportTypeProperty.getText())) // Текущий скрипт не затрагивает этот отчет
            return false;

        boolean changed = false;
        // All three lists are checked, and each call rewrites every item equal to the old name, so
        // changed is true if any list had a match.
        if (upgradeFieldsList(olapXmlSetting, "groupByRowFields", field.oldFieldName, field.newFieldName)) changed = true;
        if (upgradeFieldsList(olapXmlSetting, "groupByColFields", field.oldFieldName, field.newFieldName)) changed = true;
        if (upgradeFieldsList(olapXmlSetting, "aggregateFields", field.oldFieldName, field.newFieldName)) changed = true;

        // needUpgradeFilter is evaluated first, so filters are read only when the subclass opts
        // in.
        if (needUpgradeFilter() && upgradeFilter(olapXmlSetting, field)) changed = true;

        return changed;
    }

    /**
     * Обновление тегов со списками (колонки, строки, агрегация)
     */
    private static boolean upgradeFieldsList(XMLEntity olapXmlSetting, String listName, String oldFieldName, String newFieldName) {
        final XMLValue listProperty = olapXmlSetting.tryGetProperty(listName);
        if (listProperty == null) return false;

        boolean changed = false;
        final List<XMLValue> listItems = listProperty.getCollectionValue();
        for (XMLValue listItem : listItems) {
            // Items are matched by exact, case-sensitive text.
            if (oldFieldName.equals(listItem.getText())) {
                listItem.setText(newFieldName);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Обновить фильтр по старому полю. Возвращает, были ли изменены фильтры.
     */
    private boolean upgradeFilter(XMLEntity olapXmlSetting, T field) {
        final XMLValue filtersProperty = olapXmlSetting.tryGetProperty("filters");
        if (filtersProperty == null) return false;

        // The map is copied so the remove and put below work on a local map; the result is written
        // back with setMapValue.
        final Map<XMLValue, XMLValue> filters = Maps.newHashMap(filtersProperty.getMapValue());
        // Only the first entry whose key text equals the old name is handled.
        final Map.Entry<XMLValue, XMLValue> oldFilter = findOldFilter(filters, field.oldFieldName);
        if (oldFilter == null) return false;

        // The rebuilt filter keeps the old filter's concrete class name.
        XMLValue newFilterValue = XMLValue.newEmptyValue("v");
        final String filterClassName = oldFilter.getValue().getConcreteClassName();
        newFilterValue.setConcreteClassName(filterClassName);
        // A single-value filter converts its one value property and is dropped when conversion
        // fails. Any other class is expected to carry a values collection, which is converted item
        // by item.
        if ("FilterSingleValueCriteria".equals(filterClassName)) {
            final XMLValue newXmlValue = newFilterValue.createProperty("value");
            final XMLValue oldXmlValue = oldFilter.getValue().getProperty("value");
            if (!convertFilterValue(field, oldXmlValue, newXmlValue)) newFilterValue = null;
        } else {
            // Фильтруем значения
            final List<XMLValue> oldFilterValues = oldFilter.getValue().getProperty("values").getCollectionValue();
            final List<XMLValue> newValues = convertFilterValues(oldFilterValues, field);
            newFilterValue.createProperty("values").setCollectionValue(newValues);
        }

        // The old entry is removed even when no replacement survives, and the method still returns
        // true, so a dropped filter counts as a change.
        filters.remove(oldFilter.getKey());
        if (newFilterValue != null) {
            // The new key is built from the new field name as a "k" element.
            filters.put(XMLValue.fromInnerXml(field.newFieldName, "k"), newFilterValue);
        }
        filtersProperty.setMapValue(filters);
        return true;
    }

    /**
     * Converts each old value into a fresh "i" element, keeping only those that convertFilterValue
     * accepts, in their original order.
     */
    private List<XMLValue> convertFilterValues(Iterable<XMLValue> oldFilterValues, T field) {
        final List<XMLValue> result = Lists.newArrayList();
        for (XMLValue oldFilterValue : oldFilterValues) {
            final XMLValue newXmlValue = XMLValue.newEmptyValue("i");
            if (convertFilterValue(field, oldFilterValue, newXmlValue))
                result.add(newXmlValue);
        }
        return result;
    }

    @Nullable
    private static Map.Entry<XMLValue, XMLValue> findOldFilter(Map<XMLValue, XMLValue> filters, String oldFieldName) {
        for (Map.Entry<XMLValue, XMLValue> entry : filters.entrySet()) {
            // Returns the first match in HashMap iteration order, or null if no key text equals
            // the old name.
            if (oldFieldName.equals(entry.getKey().getText())) return entry;
        }
        return null;
    }
}
