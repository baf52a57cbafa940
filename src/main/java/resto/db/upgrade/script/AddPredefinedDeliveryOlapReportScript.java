/*
 * Builds a shared OLAP report setting of type DELIVERIES as an XMLEntity, for upgrade scripts that
 * add predefined delivery reports. createSalesOlapSetting fills in the name, the row and column
 * grouping fields and the aggregate fields. It then calls the overridable addFilter hook to attach
 * the filters map, and sets the owner reference last, only when one is given. The entity is
 * returned without being stored, so storing it is left to the caller.
 */
package resto.db.upgrade.script;

import com.google.common.collect.Collections2;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoOlapResources;

public abstract class AddPredefinedDeliveryOlapReportScript extends UpgradeScript {

    protected final XMLEntity createSalesOlapSetting(
            @Nullable Guid ownerId,
            @Nullable LocalizedMessages systemNameMessage,
            @NotNull final String systemName,
            @NotNull final List<String> groupByRowFields,
            @NotNull final List<String> groupByColFields,
            @NotNull final List<String> aggregateFields) {
        // Guid.next() gives every call a fresh id, so calling twice produces two separate settings
        // rather than updating one.
        final XMLEntity olapReportSetting = XMLEntity.newEntity("OlapReportSetting", Guid.next());

        final XMLValue name = olapReportSetting.createProperty("name");
        if (systemNameMessage == null) {
            // Without a message object, the name is a plain localized string looked up by key; for
            // example, systemName "X" looks up "OlapReportSettings_X".
            name.setStringValue(LocalizationUtil.getMessage("OlapReportSettings_" + systemName));
        } else {
            // With a message object, the name becomes a structured value: both resource ids point
            // to the same resource, and customValue holds that resource's localized text.
            name.createProperty("defaultResourceId").setStringValue(systemNameMessage.getResId());
            name.createProperty("currentResourceId").setStringValue(systemNameMessage.getResId());
            name.createProperty("customValue").setStringValue(
                    LocalizationUtil.getMessage(systemNameMessage));
        }
        olapReportSetting.createProperty("reportType").setStringValue("DELIVERIES");
        olapReportSetting.createProperty("isShared").setBooleanValue(true);
        olapReportSetting.createProperty("systemName").setStringValue(systemName);
        // Each field-name list becomes a collection of items by applying
        // FUNCTION_TO_COLLECTION_ITEM to every name, keeping the list's order.
        olapReportSetting.createProperty("groupByRowFields").setCollectionValue(
                Collections2.transform(groupByRowFields, XMLValue.FUNCTION_TO_COLLECTION_ITEM));
        olapReportSetting.createProperty("groupByColFields").setCollectionValue(
                Collections2.transform(groupByColFields, XMLValue.FUNCTION_TO_COLLECTION_ITEM));
        olapReportSetting.createProperty("aggregateFields").setCollectionValue(
                Collections2.transform(aggregateFields, XMLValue.FUNCTION_TO_COLLECTION_ITEM));

        addFilter(olapReportSetting);

        if (ownerId != null) {
            olapReportSetting.createProperty("owner").setGuidValue(ownerId);
        }
        return olapReportSetting;
    }

    /**
     * Overridable hook that stores a filters map with one entry: the key "Delivery.IsDelivery"
     * maps to a FilterIncludeValuesCriteria value whose values collection holds only the localized
     * delivery-order label.
     */
    protected void addFilter(XMLEntity olapReportSetting) {
        final XMLValue filterValue = XMLValue.newEmptyValue("v");
        filterValue.setConcreteClassName("FilterIncludeValuesCriteria");

        final XMLValue filterValuesProperty = filterValue.createProperty("values");
        final XMLValue itemValue = XMLValue.FUNCTION_TO_COLLECTION_ITEM.apply(
                LocalizationUtil.getMessage(RestoOlapResources.OlapReportValue_delivery_order));
        // Marks the single item explicitly as a java.lang.String value inside the criteria's
        // values collection.
        itemValue.setConcreteClassName("java.lang.String");

        filterValuesProperty.setCollectionValue(Collections.singletonList(itemValue));

        // The map key is a string value named "k", and the criteria value was created under the
        // name "v".
        olapReportSetting.createProperty("filters")
                .setMapValue(Collections.singletonMap(
                        XMLValue.newStringValue("k", "Delivery.IsDelivery"), filterValue));
    }
}
