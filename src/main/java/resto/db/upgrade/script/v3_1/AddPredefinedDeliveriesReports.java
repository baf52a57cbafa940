/*
 * On chain or standalone RMS servers, this script creates a fixed set of predefined delivery OLAP
 * sales report settings and saves each one as soon as the inherited createSalesOlapSetting builds
 * it. The reports are owned by the CafeSetup administrator when one is set. On every other server
 * it creates no reports and only queues OlapReportSetting for forced replication. A chain server
 * gets ten reports and a standalone RMS gets nine, because one report is added only for chains.
 */
package resto.db.upgrade.script.v3_1;

import com.google.common.collect.Lists;

import resto.db.Guid;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.AddPredefinedDeliveryOlapReportScript;

public class AddPredefinedDeliveriesReports extends AddPredefinedDeliveryOlapReportScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (isChainOrStandaloneRMS()) {
            XMLEntity cafeSetup = getXmlDao().loadSingleton("CafeSetup");

            // administratorId stays null when CafeSetup has no administrator property, and that
            // null is then passed as the owner to every report created below.
            Guid administratorId = null;
            if (cafeSetup.hasProperty("administrator")) {
                administratorId = cafeSetup.getProperty("administrator").getGuidValue();
            }

            // Общий отчет по доставке
            getXmlDao().save(createSalesOlapSetting(administratorId, null, "deliveriesCommon", Lists.newArrayList("Department", "OpenDate"), Lists.newArrayList("Delivery.IsDelivery", "Delivery.CancelCause"), Lists.newArrayList("DishDiscountSumInt.average", "UniqOrderId.OrdersCount", "DishDiscountSumInt")));
            // Заказы, развезенные курьерами
            getXmlDao().save(createSalesOlapSetting(administratorId, null, "deliveriesByCouriers", Lists.newArrayList("Delivery.Courier"), Lists.newArrayList("Delivery.IsDelivery"), Lists.newArrayList("UniqOrderId.OrdersCount", "Delivery.WayDurationAvg", "Delivery.WayDurationSum", "Delivery.DelayAvg", "DishDiscountSumInt")));
            // deliveriesByDepartments is the only chain-specific report, which is why chains end
            // up with ten reports against nine for a standalone RMS.
            if (isChain()) {
                // Доставки, принятые отдельными ресторанами
                getXmlDao().save(createSalesOlapSetting(administratorId, null, "deliveriesByDepartments", Lists.newArrayList("OpenDate"), Lists.newArrayList("Delivery.IsDelivery", "Department"), Lists.newArrayList("UniqOrderId.OrdersCount", "DishDiscountSumInt")));
            }
            // Доставки с внешних источников
            getXmlDao().save(createSalesOlapSetting(administratorId, null, "deliveriesByExternalSources", Lists.newArrayList("Department", "OpenDate"), Lists.newArrayList("Delivery.IsDelivery", "Delivery.SourceKey"), Lists.newArrayList("UniqOrderId.OrdersCount", "DishDiscountSumInt")));
            // Доставки по часам
            getXmlDao().save(createSalesOlapSetting(administratorId, null, "deliveriesByHours", Lists.newArrayList("Department", "HourClose"), Lists.newArrayList("Delivery.IsDelivery"), Lists.newArrayList("UniqOrderId.OrdersCount", "DishDiscountSumInt")));
            // Доставки по улицам
            getXmlDao().save(createSalesOlapSetting(administratorId, null, "deliveriesByStreets", Lists.newArrayList("Department", "Delivery.Street"), Lists.newArrayList("Delivery.IsDelivery"), Lists.newArrayList("UniqOrderId.OrdersCount", "DishDiscountSumInt", "Delivery.WayDurationAvg")));
            // Доставки в разрезе блюд
            getXmlDao().save(createSalesOlapSetting(administratorId, null, "deliveriesByDishes", Lists.newArrayList("Department", "DishGroup.TopParent", "DishName"), Lists.newArrayList("Delivery.IsDelivery"), Lists.newArrayList("UniqOrderId.OrdersCount", "DishDiscountSumInt")));
            // Заказы на доставку, отмененные по причинам
            getXmlDao().save(createSalesOlapSetting(administratorId, null, "deliveriesByCancelCauses", Lists.newArrayList("Department", "Delivery.CancelCause"), Lists.newArrayList("Delivery.IsDelivery"), Lists.newArrayList("UniqOrderId.OrdersCount", "DishDiscountSumInt")));
            // Доставки по клиентам
            getXmlDao().save(createSalesOlapSetting(administratorId, null, "deliveriesByCustomers", Lists.newArrayList("Delivery.CustomerName"), Lists.newArrayList("Delivery.IsDelivery"), Lists.newArrayList("UniqOrderId.OrdersCount", "DishDiscountSumInt")));
            // Отчет по операторам Колл-центра
            getXmlDao().save(createSalesOlapSetting(administratorId, null, "deliveriesByOperators", Lists.newArrayList("Department", "Delivery.DeliveryOperator"), Lists.newArrayList("Delivery.IsDelivery"), Lists.newArrayList("UniqOrderId.OrdersCount", "DishDiscountSumInt", "Delivery.DelayAvg")));

        } else {
            // Servers that are neither chain nor standalone RMS create no reports locally and only
            // get the OlapReportSetting class marked for forced replication.
            addForcedReplicationClass("OlapReportSetting");
        }
    }

}
