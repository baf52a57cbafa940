/*
 * Migrates deleted-order and deleted-dish data. It renames OrderPaymentEvent.deletedOrder to
 * orderDeleted, then rewrites the filters of OlapReportSetting entities whose reportType is SALES
 * or DELIVERIES. For each such setting, the filters are indexed by key string. The
 * DeletedWithWriteoff dish filter is converted from OlapBoolean options to DishDeletionStatus
 * values, or created as an include filter for NOT_DELETED. An OrderDeleted include filter for
 * NOT_DELETED is added when absent. Both helpers receive the same index, and the setting is
 * updated once after both have run.
 */
package resto.db.upgrade.script.v3_8;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class DeletedOrdersAndDishesUpgrade extends UpgradeScript {

    /**
     * Only settings whose reportType string is in this set are rewritten; all others are skipped
     * untouched.
     */
    public static final HashSet<String> APPLICABLE_OLAP_REPORT_TYPES = Sets.newHashSet(
            "SALES",
            "DELIVERIES"
    );

    @Override
    public void runUpgradeScript() throws Exception {

        // переименовываем поле у платежей
        if (DBUtil.columnExists(getConnection(), "OrderPaymentEvent", "deletedOrder")) {
            // The rename runs only while the old column is still present, so a rerun skips it.
            DBUtil.renameColumn(
                    getConnection(), "OrderPaymentEvent", "deletedOrder", "orderDeleted"
            );
        }

        // The class is registered for forced replication through addForcedReplicationClass before
        // any setting is modified.
        if (isReplicatingRMS()) {
            // в рму - принудительно реплицируем
            addForcedReplicationClass("OlapReportSetting");
        }

        // заменяем в фильтрах старого олапа
        List<XMLEntity> settingsXmlList = getXmlDao().loadAll("OlapReportSetting");
        for (XMLEntity olapXmlSetting : settingsXmlList) {
            XMLValue reportType = olapXmlSetting.getProperty("reportType");
            if (!APPLICABLE_OLAP_REPORT_TYPES.contains(reportType.getStringValue())) {
                continue;
            }

            // Settings without a filters property are skipped and not saved.
            XMLValue filtersProperty = olapXmlSetting.tryGetProperty("filters");
            if (filtersProperty == null) {
                continue;
            }

            // Maps.uniqueIndex throws IllegalArgumentException when two filter keys share a
            // string, which aborts the upgrade. The index is built once, so the second helper
            // looks up OrderDeleted among the filters as they were before the first helper added
            // anything.
            Map<Object, Map.Entry<XMLValue, XMLValue>> nameToEntryXmlMap = Maps.uniqueIndex(
                    filtersProperty.getMapValue().entrySet(),
                    entry -> entry.getKey().getStringValue()
            );

            // во-первых DeletedWithWriteoff для блюд
            createOrUpdateDeletedWithWriteoffFilter(filtersProperty, nameToEntryXmlMap);

            // во-вторых фильтр для заказов
            createOrderDeletedFilter(filtersProperty, nameToEntryXmlMap);

            // The setting is saved even when neither helper changed it, for example when both
            // filters already exist and no option was null or OlapBoolean.
            getXmlDao().update(olapXmlSetting);
        }
    }

    /**
     * For an existing DeletedWithWriteoff filter, each option is rewritten in place. A null option
     * becomes NOT_DELETED, OlapBoolean true becomes DELETED_WITH_WRITEOFF and OlapBoolean false
     * becomes DELETED_WITHOUT_WRITEOFF; options of other classes are kept. An exclude filter that
     * had no false option then gets DELETED_WITHOUT_WRITEOFF appended. Example: exclude [true]
     * becomes [DELETED_WITH_WRITEOFF, DELETED_WITHOUT_WRITEOFF], while exclude [false] becomes
     * [DELETED_WITHOUT_WRITEOFF] with nothing appended. Without the filter, an include filter for
     * NOT_DELETED is added.
     */
    private void createOrUpdateDeletedWithWriteoffFilter(
            XMLValue filtersProperty, Map<Object, Map.Entry<XMLValue, XMLValue>> nameToEntryXmlMap) {
        Map<XMLValue, XMLValue> filterXmlMap = filtersProperty.getMapValue();

        final Map.Entry<XMLValue, XMLValue> deletedWithWriteoffEntryXml =
                nameToEntryXmlMap.get("DeletedWithWriteoff");
        if (deletedWithWriteoffEntryXml != null) {
            XMLValue filterXmlProperty = deletedWithWriteoffEntryXml.getValue();
            XMLValue optionsProperty = filterXmlProperty.getProperty("values");
            List<XMLValue> optionXmlCollection = optionsProperty.getCollectionValue();

            // Starts as null and is only ever set to true, so Boolean.TRUE.equals below means an
            // OlapBoolean false option was converted.
            Boolean hasPresetWithoutWriteoff = null;

            for (XMLValue filterOptionXml : optionXmlCollection) {
                if (filterOptionXml.isNull()) {
                    // пустое значение - блюдо не удалено
                    filterOptionXml.setConcreteClassName("DishDeletionStatus");
                    filterOptionXml.setStringValue("NOT_DELETED");
                } else if ("OlapBoolean".equals(filterOptionXml.getConcreteClassName())) {
                    // меняем все olap boolean на новое енум
                    filterOptionXml.setConcreteClassName("DishDeletionStatus");
                    // Boolean.valueOf gives true only for the text "true", ignoring case. Any
                    // other text, null included, counts as false and becomes
                    // DELETED_WITHOUT_WRITEOFF.
                    boolean withWriteoff = Boolean.valueOf(filterOptionXml.getStringValue());
                    filterOptionXml.setStringValue(
                            withWriteoff ? "DELETED_WITH_WRITEOFF" : "DELETED_WITHOUT_WRITEOFF");
                    if(!withWriteoff) {
                        hasPresetWithoutWriteoff = true;
                    }
                }
            }

            // Include filters are never extended here. Only exclude filters are, and only when
            // none of their converted options was false.
            if ("FilterExcludeValuesCriteria".equals(filterXmlProperty.getConcreteClassName()) &&
                    !Boolean.TRUE.equals(hasPresetWithoutWriteoff)) {
                // добавляем для старого фильтра опцию удаленные без списания
                XMLValue withoutWriteoffOption =
                        XMLValue.FUNCTION_TO_COLLECTION_ITEM.apply("DELETED_WITHOUT_WRITEOFF");
                withoutWriteoffOption.setConcreteClassName("DishDeletionStatus");

                // Copying into an ArrayList allows the add whatever list type getCollectionValue
                // returns. The copy is then stored back with setCollectionValue.
                optionXmlCollection = new ArrayList<>(optionXmlCollection);
                optionXmlCollection.add(withoutWriteoffOption);
                optionsProperty.setCollectionValue(optionXmlCollection);
            }
        } else {
            // The new entry uses k and v element names for the key and value, and its key text
            // matches the name looked up in the index.
            XMLValue key = XMLValue.newStringValue("k", "DeletedWithWriteoff");
            XMLValue filterXml = XMLValue.newEmptyValue("v");

            filterXml.setConcreteClassName("FilterIncludeValuesCriteria");
            XMLValue filterValuesProperty = filterXml.createProperty("values");
            XMLValue dishNotDeletedOption = XMLValue.FUNCTION_TO_COLLECTION_ITEM.apply("NOT_DELETED");
            dishNotDeletedOption.setConcreteClassName("DishDeletionStatus");
            filterValuesProperty.setCollectionValue(Collections.singletonList(dishNotDeletedOption));

            // The map is copied into a HashMap before put for the same reason as the list copy
            // above, then stored back with setMapValue.
            filterXmlMap = new HashMap<>(filterXmlMap);
            filterXmlMap.put(key, filterXml);
            filtersProperty.setMapValue(filterXmlMap);
        }
    }

    /**
     * Adds an include filter holding only the OrderDeletionStatus option NOT_DELETED when no
     * OrderDeleted key exists. An existing OrderDeleted filter is left as it is.
     */
    private void createOrderDeletedFilter(XMLValue filtersProperty,
                                          Map<Object, Map.Entry<XMLValue, XMLValue>> nameToEntryXmlMap) {
        // The map is reread from filtersProperty rather than taken from the index, so a
        // DeletedWithWriteoff entry added by the previous helper survives into the new map.
        Map<XMLValue, XMLValue> filterXmlMap = filtersProperty.getMapValue();

        final Map.Entry<XMLValue, XMLValue> orderDeletedEntryXml =
                nameToEntryXmlMap.get("OrderDeleted");
        if (orderDeletedEntryXml == null) {
            XMLValue key = XMLValue.newStringValue("k", "OrderDeleted");
            XMLValue filterXml = XMLValue.newEmptyValue("v");

            filterXml.setConcreteClassName("FilterIncludeValuesCriteria");
            XMLValue filterValuesProperty = filterXml.createProperty("values");
            XMLValue orderDeletedFilterOption = XMLValue.FUNCTION_TO_COLLECTION_ITEM.apply("NOT_DELETED");
            orderDeletedFilterOption.setConcreteClassName("OrderDeletionStatus");
            filterValuesProperty.setCollectionValue(Collections.singletonList(orderDeletedFilterOption));

            filterXmlMap = new HashMap<>(filterXmlMap);
            filterXmlMap.put(key, filterXml);
            filtersProperty.setMapValue(filterXmlMap);
        }
    }
}
