/*
 * On chain or standalone servers, saves two predefined delivery OLAP report settings built by the
 * inherited createSalesOlapSetting; both use the CafeSetup administrator as their owner argument.
 * On other servers it saves nothing and only registers OlapReportSetting through
 * addForcedReplicationClass.
 */
package resto.db.upgrade.script.v3_7;

import com.google.common.collect.Lists;

import resto.db.Guid;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.AddPredefinedDeliveryOlapReportScript;

/**
 * Добавляет предопределенные OLAP-отчеты "По маркетинговым источникам" 
 */
public class AddPredefinedDeliveryMarketingSourceReport extends AddPredefinedDeliveryOlapReportScript {
    
    @Override
    public void runUpgradeScript() throws Exception {
        if (isChainOrStandaloneRMS()) {
            XMLEntity cafeSetup = getXmlDao().loadSingleton("CafeSetup");
            // Stays null when CafeSetup has no administrator property, and is then passed on as
            // null to both settings.
            Guid administratorId = null;
            if(cafeSetup.hasProperty("administrator")) {
                administratorId = cafeSetup.getProperty("administrator").getGuidValue();
            }
            
            // The two settings share the Delivery.IsDelivery list and the same two measure fields.
            // They differ in their name and in the first field list: OpenDate plus
            // Delivery.MarketingSource here, Delivery.CustomerMarketingSource below.
            getXmlDao().save(createSalesOlapSetting(
                administratorId,
                null, 
                "deliveriesByMarketingSource",
                Lists.newArrayList("OpenDate", "Delivery.MarketingSource"),
                Lists.newArrayList("Delivery.IsDelivery"),
                Lists.newArrayList("UniqOrderId.OrdersCount", "DishDiscountSumInt")));
            
            getXmlDao().save(createSalesOlapSetting(
                administratorId,
                null, 
                "customersByMarketingSource",
                Lists.newArrayList("Delivery.CustomerMarketingSource"),
                Lists.newArrayList("Delivery.IsDelivery"),
                Lists.newArrayList("UniqOrderId.OrdersCount", "DishDiscountSumInt")));
        } else {
            // Servers that are neither chain nor standalone create no report settings here.
            addForcedReplicationClass("OlapReportSetting");
        }
    }
}
