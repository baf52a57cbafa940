/*
 * Runs only on chain or standalone RMS servers, and does nothing on any other. It soft-deletes two
 * old cash flow categories and adds two new ones, plus two supplier pay-out PayInOutTypes linked
 * to them. New entities go through saveOrUpdate, so reruns overwrite instead of duplicating. Each
 * pay-in/out type reads its account id from the CafeSetup chart of accounts, so the accounts it
 * names must already be set there.
 */
package resto.db.upgrade.script.v2_3;

import com.google.common.annotations.VisibleForTesting;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.db.upgrade.script.helpers.CashCategoryHelper;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoDbSetupResources;
import resto.localization.generated.RestoServerResources;

public class AddMoreDefaultCashFlowCategories extends UpgradeScript {

    /**
     * These ids derive from fixed names, so they can be loaded directly without searching.
     */
    private final static Guid ID_CASH_FLOW_CATEGORY_PRODUCTS = Guid.named("CashFlowCategory_Products");
    private final static Guid ID_CASH_FLOW_CATEGORY_HOUSEHOLD_GOODS = Guid.named("CashFlowCategory_HouseholdGoods");

    @Override
    public void runUpgradeScript() throws Exception {
        if (isChainOrStandaloneRMS()) {
            markDeletedIfExists(ID_CASH_FLOW_CATEGORY_PRODUCTS);
            markDeletedIfExists(ID_CASH_FLOW_CATEGORY_HOUSEHOLD_GOODS);

            getXmlDao().saveOrUpdate(createCashFlowCategorySuppliersAdvancePayment());
            getXmlDao().saveOrUpdate(createCashFlowCategoryMoneyGivenOnAccount());

            final XMLEntity cafeSetup = getXmlDao().loadSingleton("CafeSetup");
            final XMLValue chartOfAccounts = cafeSetup.getProperty("chartOfAccounts");
            getXmlDao().saveOrUpdate(createSuppliersAdvancePaymentPayInOutType(chartOfAccounts));
            getXmlDao().saveOrUpdate(createMoneyGivenOnAccountPayInOutType(chartOfAccounts));
        }
    }

    private void markDeletedIfExists(@NotNull Guid id) {
        // A missing category is tolerated: a null from tryLoad simply skips it.
        final XMLEntity cashFlowCategory = getXmlDao().tryLoad("CashFlowCategory", id);
        if (cashFlowCategory != null) {
            // This is a soft delete: the deleted flag is set and the entity is updated, not
            // removed.
            cashFlowCategory.setDeleted(true);
            getXmlDao().update(cashFlowCategory);
        }
    }

    @NotNull
    @VisibleForTesting
    static XMLEntity createCashFlowCategorySuppliersAdvancePayment() {
        // Codes 6 and 7 continue the numbering after the five categories saved by
        // AddDefaultCashFlowCategories.
        return CashCategoryHelper.createCashFlowCategory("6", RestoServerResources.CashFlowCategory_SuppliersAdvancePayment);
    }

    @NotNull
    @VisibleForTesting
    static XMLEntity createCashFlowCategoryMoneyGivenOnAccount() {
        return CashCategoryHelper.createCashFlowCategory("7", RestoServerResources.CashFlowCategory_MoneyGivenOnAccount);
    }

    @NotNull
    @VisibleForTesting
    static XMLEntity createSuppliersAdvancePaymentPayInOutType(@NotNull XMLValue chartOfAccounts) {
        // Reads the account held in chartOfAccounts.suppliersAdvancePaymentAccount, the property
        // AddAdvancePaymentAccount writes.
        return createPayInOutType("suppliersAdvancePayment",
                RestoDbSetupResources.DbSetup_PayInOutType_suppliersAdvancePayment,
                chartOfAccounts,
                "suppliersAdvancePaymentAccount",
                RestoServerResources.CashFlowCategory_SuppliersAdvancePayment);
    }

    @NotNull
    @VisibleForTesting
    static XMLEntity createMoneyGivenOnAccountPayInOutType(@NotNull XMLValue chartOfAccounts) {
        // Here the PayInOutType code and the chart-of-accounts property share the name
        // moneyGivenOnAccount.
        return createPayInOutType("moneyGivenOnAccount",
                RestoDbSetupResources.DbSetup_PayInOutType_moneyGivenOnAccount,
                chartOfAccounts,
                "moneyGivenOnAccount",
                RestoServerResources.CashFlowCategory_MoneyGivenOnAccount);
    }

    private static XMLEntity createPayInOutType(@NotNull String payInOutTypeCode,
                                                @NotNull LocalizedMessages payInOutTypeResEnum,
                                                @NotNull XMLValue chartOfAccounts,
                                                @NotNull String accountName,
                                                @NotNull LocalizedMessages cashFlowCategoryResEnum) {
        // The id is named from the prefix plus the code with no separator. For example, it becomes
        // "class resto.back.accounting.PayInOutTypesuppliersAdvancePayment", so every run yields
        // the same id and saveOrUpdate replaces the entity.
        final XMLEntity payInOutType = XMLEntity.newEntity("PayInOutType", Guid.named("class resto.back.accounting.PayInOutType" + payInOutTypeCode));
        payInOutType.createProperty("name").setStringValue(LocalizationUtil.getMessage(payInOutTypeResEnum));
        // Both types built here are supplier pay-outs with no mandatory front comment, a zero
        // limit and an empty comment.
        payInOutType.createProperty("counteragentType").setStringValue("SUPPLIER");
        payInOutType.createProperty("type").setStringValue("PAYOUT");
        payInOutType.createProperty("mandatoryFrontComment").setBooleanValue(false);
        // The account comes from the chart of accounts instead of a fixed id, so the type follows
        // whichever account the chart names. The assert below checks for a guid only when
        // assertions are enabled.
        final Guid accountId = chartOfAccounts.getProperty(accountName).getGuidValue();
        assert accountId != null;
        payInOutType.createProperty("account").setReferenceValue(accountId, "Account");
        // The category is referenced by Guid.named of its resource id. It links to the saved
        // category only if CashCategoryHelper derives category ids the same way.
        payInOutType.createProperty("cashFlowCategory").setReferenceValue(Guid.named(cashFlowCategoryResEnum.getResId()), "CashFlowCategory");
        payInOutType.createProperty("limit").setBigDecimalValue(BigDecimal.ZERO);
        payInOutType.createProperty("comment").setStringValue("");
        return payInOutType;
    }
}
