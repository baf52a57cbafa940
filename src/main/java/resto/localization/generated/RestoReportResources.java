/*
 * Lists the resource ids of the row names of built-in reports as enum constants whose names are
 * the keys of the RestoReportResources bundles. ResxMessageSource searches that bundle last of the
 * four, so a key of the same name in an earlier bundle would be found first.
 */
package resto.localization.generated;

import org.jetbrains.annotations.NotNull;

import resto.localization.LocalizedMessages;

/**
 * Resource ids of the names of the rows of the built-in reports.
 * The English texts are in resto/localization/RestoReportResources.properties.
 */
public enum RestoReportResources implements LocalizedMessages {
    ProfitAndLossReport_cost_of_goods_sold,
    ProfitAndLossReport_expenses,
    ProfitAndLossReport_gross_profit,
    ProfitAndLossReport_income,
    ProfitAndLossReport_net_income,
    ProfitAndLossReport_ordinary_profit,
    ProfitAndLossReport_other_expenses,
    ProfitAndLossReport_other_income,
    StoreSummaryReport_DailyGoodExpenses,
    /**
     * A _description constant is a key of its own, not a suffix added at lookup. getResId returns
     * StoreSummaryReport_DailyGoodExpenses_description whole.
     */
    StoreSummaryReport_DailyGoodExpenses_description,
    StoreSummaryReport_DishCategoryExpenses,
    StoreSummaryReport_DishCategoryExpenses_description,
    StoreSummaryReport_DishGroupExpenses,
    StoreSummaryReport_DishGroupExpenses_description,
    StoreSummaryReport_DishesExpenses,
    StoreSummaryReport_DishesExpenses_description,
    StoreSummaryReport_GoodExpenses,
    StoreSummaryReport_GoodExpenses_description,
    StoreSummaryReport_GoodsCategoryExpenses,
    StoreSummaryReport_GoodsCategoryExpenses_description,
    StoreSummaryReport_GoodsGroupExpenses,
    StoreSummaryReport_GoodsGroupExpenses_description,
    StoreSummaryReport_IncomingInvoices,
    StoreSummaryReport_IncomingInvoicesByCategory,
    StoreSummaryReport_IncomingInvoicesByCategory_description,
    StoreSummaryReport_IncomingInvoicesByGroup,
    StoreSummaryReport_IncomingInvoicesByGroup_description,
    StoreSummaryReport_IncomingInvoicesByProduct,
    StoreSummaryReport_IncomingInvoicesByProductAndSupplier,
    StoreSummaryReport_IncomingInvoicesByProductAndSupplier_description,
    /**
     * Constants follow character order, where '_' sorts after capital letters, so
     * ..._ByProduct_description comes after ..._ByProductAndSupplier_description. Lookups use
     * names, so this order has no effect.
     */
    StoreSummaryReport_IncomingInvoicesByProduct_description,
    StoreSummaryReport_IncomingInvoicesBySupplier,
    StoreSummaryReport_IncomingInvoicesBySupplier_description,
    StoreSummaryReport_IncomingInvoices_description,
    StoreSummaryReport_InventoryCorrections,
    StoreSummaryReport_InventoryCorrectionsByCategory,
    StoreSummaryReport_InventoryCorrectionsByCategory_description,
    StoreSummaryReport_InventoryCorrectionsByGroup,
    StoreSummaryReport_InventoryCorrectionsByGroup_description,
    StoreSummaryReport_InventoryCorrections_description,
    StoreSummaryReport_ProductionDishes,
    StoreSummaryReport_ProductionDishes_description,
    StoreSummaryReport_ProductionProductExpenses,
    StoreSummaryReport_ProductionProductExpenses_description;

    @NotNull
    @Override
    public String getResId() {
        // Returns the constant name unchanged, so renaming a constant means renaming its property
        // key in every locale's bundle.
        return name();
    }
}
