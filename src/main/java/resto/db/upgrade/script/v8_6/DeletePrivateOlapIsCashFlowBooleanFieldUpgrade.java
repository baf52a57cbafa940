package resto.db.upgrade.script.v8_6;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

/**
 * Удаление приватного Account.IsCashFlowAccount.Boolean поля, добавление в соответствующие фильтры аналитики
 * нового поля Account.IsCashFlowAccount (только для обратной совместимости) значения CASH_FLOW и/или NOT_CASH_FLOW
 */
public class DeletePrivateOlapIsCashFlowBooleanFieldUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("OlapReportSetting");
        }

        // загружаем все аналитические отчёты
        for (XMLEntity olapReportSetting : getXmlDao().iterateAll("OlapReportSetting")) {
            XMLValue filtersProperty = olapReportSetting.tryGetProperty("filters");
            if (filtersProperty == null || filtersProperty.isNull()) {
                continue; // существование фильтров в отчёте не обязательно
            }

            // The copy lets entries be removed and replaced without changing the stored map until
            // setMapValue is called below.
            Map<XMLValue, XMLValue> newMap = new HashMap<>(filtersProperty.getMapValue());
            Map.Entry<XMLValue, XMLValue> privateFilterEntry = null; // Фильтр по приватному полю
            Map.Entry<XMLValue, XMLValue> publicFilterEntry = null; // Фильтр по публичному полю
            // The loop does not stop early, because both the private and the public filter keys
            // must be found. If a key repeats, the last match wins.
            for (Map.Entry<XMLValue, XMLValue> entry : newMap.entrySet()) {
                if ("Account.IsCashFlowAccount.Boolean".equals(entry.getKey().getStringValue())) {
                    // найден фильтр по приватному полю
                    privateFilterEntry = entry;
                }
                if ("Account.IsCashFlowAccount".equals(entry.getKey().getStringValue())) {
                    // найден фильтр по публичному полю
                    publicFilterEntry = entry;
                }
            }
            // Reports without the private filter are left unchanged and are not saved.
            if (privateFilterEntry == null) {
                continue;
            }

            // в найденном фильтре по приватному полю проверим, включает ли он значения true / false
            boolean isPrivateFilterIncludesTrue = false;
            boolean isPrivateFilterIncludesFalse = false;
            // A single-value criterion has one "value" property, so at most one of the two flags
            // can become true.
            if ("FilterSingleValueCriteria".equals(privateFilterEntry.getValue().getConcreteClassName())) {
                // в найденном фильтре по приватному полю проверим, включает ли он значения true / false
                isPrivateFilterIncludesTrue = isFilterIncludesSingleValue(privateFilterEntry, "true");
                isPrivateFilterIncludesFalse = isFilterIncludesSingleValue(privateFilterEntry, "false");
            } else if (privateFilterEntry.getValue().hasProperty("value")) {
                // legacy код (багозащита)
                isPrivateFilterIncludesTrue = isFilterIncludesSingleValue(privateFilterEntry, "true");
                isPrivateFilterIncludesFalse = isFilterIncludesSingleValue(privateFilterEntry, "false");
            } else {
                // This branch expects a collection criterion. A "values" property must exist here,
                // because getProperty is called without a check.
                List<XMLValue> privateFilterValues = privateFilterEntry.getValue().getProperty("values").getCollectionValue();
                for (XMLValue privateFilterValue : privateFilterValues) {
                    String value = privateFilterValue.getStringValue();
                    // Values other than "true" and "false" are ignored. If the filter holds no
                    // such values, nothing is added to the public filter, but the private filter
                    // is still removed.
                    if ("true".equals(value)) {
                        isPrivateFilterIncludesTrue = true;
                    } else if ("false".equals(value)) {
                        isPrivateFilterIncludesFalse = true;
                    }
                }
            }
            // The private filter is removed even when no value maps to the public field.
            newMap.remove(privateFilterEntry.getKey()); // удаляем фильтр с приватным полем Account.IsCashFlowAccount.Boolean из мапы

            // В публичный фильтр Account.IsCashFlowAccount добавляем новые значения ("CASH_FLOW", "NOT_CASH_FLOW")
            if (isPrivateFilterIncludesTrue) {
                addItemIntoPublicFilter(publicFilterEntry, newMap, "CASH_FLOW");
                for (Map.Entry<XMLValue, XMLValue> entry : newMap.entrySet()) {
                    if ("Account.IsCashFlowAccount".equals(entry.getKey().getStringValue())) {
                        publicFilterEntry = entry;
                    }
                }
            }
            // If both flags are set, the second call receives the public entry now held in newMap,
            // so it extends the result of the first call.
            if (isPrivateFilterIncludesFalse) {
                addItemIntoPublicFilter(publicFilterEntry, newMap, "NOT_CASH_FLOW");
            }

            // сохраняем изменения в БД
            filtersProperty.setMapValue(newMap);
            getXmlDao().update(olapReportSetting);
        }
    }

    /**
     * Проверяет, что в заданном фильтре числится только единственное значение
     * @param privateFilterEntry Фильтр по приватному полю, в котором проверяется наличие конкретного единственного значения
     * @param singleFilterValue Конкретное единственное значение фильтра (true/false)
     * @return Возвращает результат проверки (true / false)
     */
    private static boolean isFilterIncludesSingleValue(@NotNull Map.Entry<XMLValue, XMLValue> privateFilterEntry, @NotNull String singleFilterValue) {
        String privateFilterValue = privateFilterEntry.getValue().getProperty("value").getStringValue();
        return singleFilterValue.equals(privateFilterValue);
    }

    /**
     * Добавляет значение в публичный фильтр (Account.IsCashFlowAccount), если такое значение там не существует
     * @param publicFilterEntry Публичный фильтр по полю Account.IsCashFlowAccount
     * @param newMap Итоговая мапа с фильтрами отчёта
     * @param filterItemValue Конкретное значение, которое нужно добавить
     */
    private static void addItemIntoPublicFilter(@Nullable Map.Entry<XMLValue, XMLValue> publicFilterEntry,
                                                @NotNull Map<XMLValue, XMLValue> newMap,
                                                @NotNull String filterItemValue) {
        if (publicFilterEntry != null) {
            XMLValue filterXml = publicFilterEntry.getValue();

            // An exclusion filter is not put back into newMap, but newMap already contains it
            // unchanged from the copy.
            if ("FilterExcludeValuesCriteria".equals(filterXml.getConcreteClassName())) {
                // исключающий критерий оставляем без изменений
                return;
            }
            // A single-value criterion is rebuilt as an include list that keeps its old value. If
            // that value is null, the list starts out empty.
            if ("FilterSingleValueCriteria".equals(filterXml.getConcreteClassName())) {
                // приводим критерий к FilterIncludeValuesCriteria
                String value = filterXml.getOrCreateProperty("value").getStringValue();
                filterXml = createFilterIncludeValuesCriteria(value == null ? null : createFilterListItem(value));
            }

            XMLValue filterValuesProperty = filterXml.getOrCreateProperty("values");
            List<XMLValue> values = filterValuesProperty.getCollectionValue();

            // Duplicate check. For example, if the list already holds CASH_FLOW, adding CASH_FLOW
            // again leaves the list unchanged.
            boolean shouldAdd = true;
            for (XMLValue value : values) {
                String stringValue = value.getStringValue();
                if (stringValue != null && stringValue.equals(filterItemValue)) {
                    shouldAdd = false;
                    break;
                }
            }
            if (shouldAdd) {
                // добавляем новое значение
                Collection<XMLValue> newValues = new ArrayList<>(values);
                newValues.add(createFilterListItem(filterItemValue));
                filterValuesProperty.setCollectionValue(newValues);
            }

            // Putting the entry under the same key replaces the old criterion, including one that
            // was converted from single-value.
            newMap.put(publicFilterEntry.getKey(), filterXml); // Добавляем публичный фильтр в мапу
        } else {
            // Создаём публичный фильтр с добавлением в него конкретного значения
            XMLValue key = XMLValue.newStringValue("k", "Account.IsCashFlowAccount");
            XMLValue filterXml = createFilterIncludeValuesCriteria(createFilterListItem(filterItemValue));
            newMap.put(key, filterXml);
        }
    }

    /**
     * Создаёт обёртку для {@code OlapReportValueFilterCriteria} типа FilterIncludeValuesCriteria
     * @param singleFilterItem {@code OlapReportFilterListItem} - элемент пока что только единственное поле
     * @return обёрнутый {@code XMLValue} - значение EntityFilterCriteria c классом FilterIncludeValuesCriteria
     */
    private static XMLValue createFilterIncludeValuesCriteria(@Nullable final XMLValue singleFilterItem) {
        XMLValue filterXml = XMLValue.newEmptyValue("v");
        filterXml.setConcreteClassName("FilterIncludeValuesCriteria");
        XMLValue filterValuesProperty = filterXml.createProperty("values");
        // A null item yields an empty but present "values" list, so later code can read and extend
        // it.
        filterValuesProperty.setCollectionValue(singleFilterItem == null
                ? Lists.<XMLValue>newArrayList()
                : Collections.singletonList(singleFilterItem));

        return filterXml;
    }

    /**
     * Создаёт значение поля фильтра {@code OlapReportFilterListItem}
     * @param filterItemValue Требуемое значение (в нашем случае необходимо либо "CASH_FLOW", либо "NOT_CASH_FLOW")
     * @return {@code XMLValue} успешно созданное поле фильтра
     */
    private static XMLValue createFilterListItem(final String filterItemValue) {
        // Each list item is given the AccountingTransactionCashFlow class, so the public field
        // reads the values CASH_FLOW and NOT_CASH_FLOW.
        XMLValue filterItem = XMLValue.FUNCTION_TO_COLLECTION_ITEM.apply(filterItemValue);
        filterItem.setConcreteClassName("AccountingTransactionCashFlow");
        return filterItem;
    }

}
