/*
 * Lists the resource ids of OLAP report texts as enum constants. Each constant's name is its key
 * in the RestoOlapResources properties bundles, so getMessage(LocalizedMessages) resolves it
 * through ResxMessageSource like any other id.
 */
package resto.localization.generated;

import org.jetbrains.annotations.NotNull;

import resto.localization.LocalizedMessages;

/**
 * Resource ids of the names and values of the predefined OLAP reports.
 * The English texts are in resto/localization/RestoOlapResources.properties.
 */
public enum RestoOlapResources implements LocalizedMessages {
    OLAPBOOLEAN_NAME_FALSE,
    OLAPBOOLEAN_NAME_TRUE,
    OlapReportSettings_CashFlowReport,
    OlapReportSettings_CashFlowReportByDepartments,
    OlapReportSettings_ChargedBonuses,
    OlapReportSettings_DailyRevenue,
    OlapReportSettings_DailyTerminalSales,
    OlapReportSettings_DepartmentsPnL,
    OlapReportSettings_DishCategories,
    OlapReportSettings_HourRevenue,
    OlapReportSettings_PaymentTypes,
    OlapReportSettings_StoresPnL,
    OlapReportSettings_TerminalDishSales,
    OlapReportSettings_WaitersRevenue,
    /**
     * Keys keep their exact case, since lookups use name(). This constant must match its
     * lower-case-led property key character for character.
     */
    OlapReportSettings_customersByMarketingSource,
    OlapReportSettings_deliveriesAvgCourierMark,
    OlapReportSettings_deliveriesAvgFoodMark,
    OlapReportSettings_deliveriesAvgOperatorMark,
    OlapReportSettings_deliveriesByCancelCauses,
    OlapReportSettings_deliveriesByCouriers,
    OlapReportSettings_deliveriesByCustomers,
    OlapReportSettings_deliveriesByDepartments,
    OlapReportSettings_deliveriesByDishes,
    OlapReportSettings_deliveriesByExternalSources,
    OlapReportSettings_deliveriesByHours,
    OlapReportSettings_deliveriesByMarketingSource,
    OlapReportSettings_deliveriesByOperators,
    OlapReportSettings_deliveriesByStreets,
    OlapReportSettings_deliveriesCommon,
    OlapReportSettings_deliveriesMarks,
    OlapReportSettings_deliveriesMarksByCustomer,
    OlapReportSettings_deliveriesMarksByDeliveryTerminal,
    OlapReportValue_delivery_order,
    salesOlapConfig_PayTypes,
    transactionsOlapConfig_TransactionType_Code;

    @NotNull
    @Override
    public String getResId() {
        // Uses name() rather than the ordinal, so reordering constants is harmless but renaming
        // one changes the key. An id missing from every bundle is logged and shown as the id
        // itself.
        return name();
    }
}
