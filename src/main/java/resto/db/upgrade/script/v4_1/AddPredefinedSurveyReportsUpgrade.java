/*
 * Adds six predefined delivery-rating OLAP report settings, or, when isChainOrStandaloneRMS is
 * false, only registers OlapReportSetting for forced replication. In the first case the CafeSetup
 * administrator, if any, is read once. Each report is then built by the inherited
 * createSalesOlapSetting from a localized name, a string id and three field lists, and is saved at
 * once through the XML DAO. The addFilter override supplies a filters map with two include-values
 * criteria, one on Delivery.IsDelivery and one on Delivery.HasMark.
 */
package resto.db.upgrade.script.v4_1;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

import resto.db.Guid;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.db.upgrade.script.AddPredefinedDeliveryOlapReportScript;
import resto.localization.generated.RestoOlapResources;

public class AddPredefinedSurveyReportsUpgrade extends AddPredefinedDeliveryOlapReportScript
{
    @Override
    public void runUpgradeScript() throws Exception
    {
        if (isChainOrStandaloneRMS())
        {
            final XMLEntity cafeSetup = getXmlDao().loadSingleton("CafeSetup");
            // Stays null when CafeSetup has no administrator property, and that null is passed on
            // to every createSalesOlapSetting call.
            Guid administratorId = null;
            if (cafeSetup.hasProperty("administrator"))
            {
                administratorId = cafeSetup.getProperty("administrator").getGuidValue();
            }

            // The six calls differ only in name, id and the first and third field lists; the
            // middle list is Delivery.IsDelivery in each, the same field the IsDelivery filter is
            // keyed on.
            getXmlDao().save(createSalesOlapSetting(administratorId, RestoOlapResources.OlapReportSettings_deliveriesAvgOperatorMark, "deliveriesAvgOperatorMark",
                    Lists.newArrayList("Delivery.DeliveryOperator"),
                    Lists.newArrayList("Delivery.IsDelivery"),
                    Lists.newArrayList("Delivery.AggregatedAvgOperatorMark")));

            getXmlDao().save(createSalesOlapSetting(administratorId, RestoOlapResources.OlapReportSettings_deliveriesAvgCourierMark, "deliveriesAvgCourierMark",
                    Lists.newArrayList("Delivery.Courier"),
                    Lists.newArrayList("Delivery.IsDelivery"),
                    Lists.newArrayList("Delivery.AggregatedAvgCourierMark")));

            getXmlDao().save(createSalesOlapSetting(administratorId, RestoOlapResources.OlapReportSettings_deliveriesAvgFoodMark, "deliveriesAvgFoodMark",
                    Lists.newArrayList("OpenDate"),
                    Lists.newArrayList("Delivery.IsDelivery"),
                    Lists.newArrayList("Delivery.AggregatedAvgFoodMark")));

            // This report lists six per-delivery fields together with the three separate average
            // marks plus the overall AggregatedAvgMark.
            getXmlDao().save(createSalesOlapSetting(administratorId, RestoOlapResources.OlapReportSettings_deliveriesMarks, "deliveriesMarks",
                    Lists.newArrayList("Delivery.ExpectedTime", "Delivery.Number", "Delivery.DeliveryOperator", "Delivery.Courier", "Delivery.Phone", "Delivery.CustomerName"),
                    Lists.newArrayList("Delivery.IsDelivery"),
                    Lists.newArrayList("Delivery.AggregatedAvgOperatorMark", "Delivery.AggregatedAvgCourierMark", "Delivery.AggregatedAvgFoodMark", "Delivery.AggregatedAvgMark")));

            getXmlDao().save(createSalesOlapSetting(administratorId, RestoOlapResources.OlapReportSettings_deliveriesMarksByCustomer, "deliveriesMarksByCustomer",
                    Lists.newArrayList("Delivery.Phone", "Delivery.CustomerName"),
                    Lists.newArrayList("Delivery.IsDelivery"),
                    Lists.newArrayList("Delivery.AggregatedAvgOperatorMark", "Delivery.AggregatedAvgCourierMark", "Delivery.AggregatedAvgFoodMark", "Delivery.AggregatedAvgMark")));

            getXmlDao().save(createSalesOlapSetting(administratorId, RestoOlapResources.OlapReportSettings_deliveriesMarksByDeliveryTerminal, "deliveriesMarksByDeliveryTerminal",
                    Lists.newArrayList("Department", "RestorauntGroup"),
                    Lists.newArrayList("Delivery.IsDelivery"),
                    Lists.newArrayList("Delivery.AggregatedAvgOperatorMark", "Delivery.AggregatedAvgCourierMark", "Delivery.AggregatedAvgFoodMark", "Delivery.AggregatedAvgMark")));
        }
        else
        {
            // Добавляем OlapReportSetting для репликации
            addForcedReplicationClass("OlapReportSetting");
        }

    }

    /**
     * Builds a new map with two filter entries and stores it as the filters property of the given
     * setting.
     */
    @Override
    protected void addFilter(XMLEntity olapReportSetting)
    {
        Map<XMLValue, XMLValue> map = Maps.newHashMap();
        addIsDeliveryFilter(map);
        addHasMarkFilter(map);

        olapReportSetting.createProperty("filters").setMapValue(map);
    }

    private static void addIsDeliveryFilter(Map<XMLValue, XMLValue> filterMap)
    {
        // Each filter is a v element typed FilterIncludeValuesCriteria whose values collection
        // holds exactly one item; here the item is DELIVERY_ORDER typed as DeliveryFlag.
        XMLValue filter = XMLValue.newEmptyValue("v");
        filter.setConcreteClassName("FilterIncludeValuesCriteria");
        final XMLValue filterValuesProperty = filter.createProperty("values");
        final XMLValue itemValue = XMLValue.FUNCTION_TO_COLLECTION_ITEM.apply("DELIVERY_ORDER");
        itemValue.setConcreteClassName("DeliveryFlag");

        filterValuesProperty.setCollectionValue(Collections.singletonList(itemValue));

        // The key is a k string holding the field name, so each map entry names the field it
        // filters.
        filterMap.put(XMLValue.newStringValue("k", "Delivery.IsDelivery"), filter);
    }

    private static void addHasMarkFilter(Map<XMLValue, XMLValue> filterMap)
    {
        XMLValue filter = XMLValue.newEmptyValue("v");
        filter.setConcreteClassName("FilterIncludeValuesCriteria");
        final XMLValue filterValuesProperty = filter.createProperty("values");
        // Same shape as the IsDelivery filter, but the single item is the text "1" typed as
        // java.lang.String instead of DeliveryFlag.
        final XMLValue itemValue = XMLValue.FUNCTION_TO_COLLECTION_ITEM.apply("1");
        itemValue.setConcreteClassName("java.lang.String");

        filterValuesProperty.setCollectionValue(Collections.singletonList(itemValue));

        filterMap.put(XMLValue.newStringValue("k", "Delivery.HasMark"), filter);
    }
}
