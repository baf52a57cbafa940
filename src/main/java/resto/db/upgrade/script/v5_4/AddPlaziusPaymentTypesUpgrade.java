/*
 * Seeds, for a Russian-locale database, the entities a predefined payment system needs: two
 * non-cash payment types (created already deleted), a settings record for each, a root product
 * group with two service products, and links from the payment system to those products and to a
 * client-deposit account. runUpgradeScript drives everything: it checks the preconditions, calls
 * the create* builders, saves each result through the shared XML DAO, and finally flags the group
 * and products deleted. The order matters because later entities reference earlier ones: settings
 * point at their payment type, products at their group, and the payment system at both products.
 * On a replicating node nothing is created; the script only forces replication of the affected
 * classes.
 */
package resto.db.upgrade.script.v5_4;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.upgrade.LocalIdHelper;
import resto.db.upgrade.ProductCodeHelper;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.db.upgrade.script.helpers.FiscalPaymentTypeCalculator;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.RestoLocale;
import resto.localization.generated.RestoDbSetupResources;

/**
 * Holds no state of its own beyond one constant; every helper works through the DAO returned by
 * getXmlDao, and all work starts from runUpgradeScript.
 */
public class AddPlaziusPaymentTypesUpgrade extends UpgradeScript {
    /**
     * The single value written to both iikoNetId and password of every per-department settings
     * entry built by createDepartmentSpecific.
     */
    private static final String PLACEHOLDER_VALUE="0000";
    public AddPlaziusPaymentTypesUpgrade() {

    }

    @Override
    public void runUpgradeScript() throws Exception {
        // When isReplicatingRMS() holds, the method only registers thirteen entity classes with
        // addForcedReplicationClass and returns before any entity is built, so none of the saves
        // below run on that path.
        if (isReplicatingRMS()) {
            addForcedReplicationClass("PaymentType");
            addForcedReplicationClass("DiscountType");
            addForcedReplicationClass("IikoNetSettings");
            addForcedReplicationClass("Department");
            addForcedReplicationClass("ProductGroup");
            addForcedReplicationClass("PaymentSystem");
            addForcedReplicationClass("Product");
            addForcedReplicationClass("ProductCategory");
            addForcedReplicationClass("SourceNature");
            addForcedReplicationClass("TaxCategory");
            addForcedReplicationClass("AccountingCategory");
            addForcedReplicationClass("MeasureUnit");
            addForcedReplicationClass("CookingPlaceType");
            return;
        }

        // All three conditions below must hold: the database locale is Russian, the predefined
        // payment system PAYMENT_SYSTEM_IIKO_NET loads, and no NonCashPaymentType already
        // references it. The payment types created below reference that same system, which is
        // exactly what the third check looks for, so a database that already has them is left
        // untouched. If any condition fails the method does nothing.
        Locale databaseLocale = getContext().getLocaleAccessor().getLocale();
        if (RestoLocale.isRussian(databaseLocale)    //наши платежки
            && iikoNetSystemExists()                //сама система существует
            && !anyIikoNetPaymentTypeExists()       //платежки ещё не созданы
        ) {

            XMLEntityDao dao = getXmlDao();

            // Each payment type is saved before its settings record because createIikoNetSettings
            // stores a reference to it in relatedType; the boolean argument selects the bonus
            // (true) or mobile (false) variant of the settings.
            XMLEntity paymentType = createBonusPaymentType();
            dao.save(paymentType);
            dao.save(createIikoNetSettings(paymentType, true));
            paymentType = createMobilePaymentType();
            dao.save(paymentType);
            dao.save(createIikoNetSettings(paymentType, false));

            // Numbers and fast codes continue after the current maxima found by ProductCodeHelper.
            // maxCode is read once, before any save, and the group and both products take offsets
            // 1, 2 and 3 from it so their three codes never clash with each other; for example a
            // current maximum code of 100 gives the group 101, the activation product 102 and the
            // replenish product 103.
            BigInteger maxProductGroupNum = ProductCodeHelper.getProductTreeEntityMaxNum(dao, "ProductGroup");
            BigInteger maxCode = ProductCodeHelper.getProductTreeEntityMaxCode(dao);
            XMLEntity productGroup = createProductGroup(
                    maxProductGroupNum.add(BigInteger.ONE),
                    maxCode.add(BigInteger.ONE));
            dao.save(productGroup);

            // Product numbers come from a separate series from group numbers: with a current
            // product maximum of 50 the activation product gets 51 and the replenish product 52.
            // The group is saved first because both products store it as their parent.
            BigInteger maxProductNum = ProductCodeHelper.getProductTreeEntityMaxNum(dao, "Product");
            XMLEntity activatePlaziusProduct = createProduct(PredefinedGuids.PRODUCT_PLAZIUS_ACTIVATION.getId(),
                    RestoDbSetupResources.DbSetup_ProductNameActivationPlazius,
                    productGroup,
                    maxProductNum.add(BigInteger.ONE),
                    maxCode.add(BigInteger.valueOf(2L)));
            dao.save(activatePlaziusProduct);

            XMLEntity replenishPlaziusProduct = createProduct(PredefinedGuids.PRODUCT_PLAZIUS_REPLENISH.getId(),
                    RestoDbSetupResources.DbSetup_ProductNameReplenishPlazius,
                    productGroup,
                    maxProductNum.add(BigInteger.valueOf(2L)),
                    maxCode.add(BigInteger.valueOf(3L)));
            dao.save(replenishPlaziusProduct);

            // The payment system is updated only after both products are saved, since it stores
            // references to them.
            dao.update(updatePaymentSystem(activatePlaziusProduct, replenishPlaziusProduct));

            //Удаляем объекты (и продукт-группу тоже!)
            markDeleted(activatePlaziusProduct, replenishPlaziusProduct, productGroup);

        }

    }

    /**
     * Loads the predefined payment system with load rather than tryLoad, relying on
     * runUpgradeScript having already confirmed it exists, and edits it in memory; the caller
     * persists the returned entity with dao.update. Three properties change: account is pointed at
     * the chart of accounts' clientDeposits entry only when that entry resolves,
     * activationProducts gains the activation product's id, and replenishProduct is replaced by a
     * reference to the replenish product.
     */
    private XMLEntity updatePaymentSystem(@NotNull XMLEntity activationProductEntity, @NotNull XMLEntity replenishProductEntity) {
        XMLEntityDao dao = getXmlDao();

        //устанавливаем на систему Плазиус Счет Плазиус, Пополнение плазиус, продукты активации и пополнения
        XMLEntity paymentSystem = dao.load(PredefinedGuids.PAYMENT_SYSTEM_IIKO_NET.getId());

        XMLEntity cafeSetup = dao.loadSingleton("CafeSetup");
        XMLEntity clientDepositsEntity = dao.tryGetXMLEntityProperty(cafeSetup.getProperty("chartOfAccounts"), "clientDeposits");
        if (clientDepositsEntity != null) {
            XMLValue account = paymentSystem.getOrCreateProperty("account");
            account.setReferenceValue(clientDepositsEntity);
        }
        XMLValue activationProductProp = paymentSystem.getOrCreateProperty("activationProducts");
        // The existing collection is copied into a new list, extended and written back, so
        // activation products already on the system are kept and the new id is appended after
        // them.
        List<XMLValue> currentProductList = new ArrayList<>(activationProductProp.getCollectionValue());
        currentProductList.add(activationProductEntity.getProperty("id"));
        activationProductProp.setCollectionValue(currentProductList);
        XMLValue replenishProductProp = paymentSystem.getOrCreateProperty("replenishProduct");
        replenishProductProp.setReferenceValue(replenishProductEntity);
        return paymentSystem;
    }

    /**
     * Builds, without saving, the mobile NonCashPaymentType under its predefined id. Apart from
     * its name and caption resources it differs from createBonusPaymentType in four values:
     * printCheque true, hideInFront true, proccessAsDiscount false and iikoNetPaymentCode set to
     * "MobileCard". The entity starts deleted: both the deleted property and setDeleted are set,
     * and deletedDate carries the same timestamp as created and modified.
     */
    @NotNull
    private XMLEntity createMobilePaymentType() {
        XMLEntityDao dao = getXmlDao();
        XMLEntity paymentType = XMLEntity.newEntity("NonCashPaymentType", PredefinedGuids.PAYMENT_TYPE_PLAZIUS_MOBILE.getId());
        paymentType.createProperty("lastModifyNode").makeNull();
        paymentType.createProperty("deleted").setBooleanValue(true);
        // One timestamp is shared by created, modified and deletedDate so all three are exactly
        // equal.
        Date now = new Date();
        paymentType.createProperty("modified").setDateValue(now);
        paymentType.createProperty("created").setDateValue(now);
        paymentType.createProperty("deletedDate").setDateValue(now);
        paymentType.createProperty("userCreatedId").makeNull();
        paymentType.createProperty("userModifiedId").makeNull();
        paymentType.createOrUpdateLocalizableProperty("name", LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_PaymentTypeNameMobilePlazius),
                RestoDbSetupResources.DbSetup_PaymentTypeNameMobilePlazius.getResId());
        paymentType.createProperty("printCheque").setBooleanValue(true);
        paymentType.createProperty("printNonFiscalCheque").setBooleanValue(true);
        paymentType.createProperty("chequeCaption").setStringValue(LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_PaymentTypeNameMobilePlazius));
        paymentType.createProperty("combinable").setBooleanValue(true);
        paymentType.createProperty("paymentGroup").setStringValue("NON_CASH");
        paymentType.createProperty("comment").setStringValue(LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_PaymentTypeCommentPlazius));
        paymentType.createProperty("hideInFront").setBooleanValue(true);
        paymentType.createProperty("departments").makeNull();
        paymentType.createProperty("discount").makeNull();
        paymentType.createProperty("compatibleCategories").makeNull();
        paymentType.createProperty("cashMemoChequeCopiesCount").setIntValue(0);
        paymentType.createProperty("openCashDrawerOnPay").setBooleanValue(true);
        paymentType.createProperty("setExactPrice").setBooleanValue(false);
        paymentType.createProperty("canBeCreatedExternallyFromBiz").setBooleanValue(false);
        paymentType.createProperty("code");
        paymentType.createProperty("paymentProcessingType").setStringValue("INTERNAL");
        // The payment system is loaded without a null check; its existence was tested before this
        // builder runs.
        XMLEntity paymentSystem = dao.load(PredefinedGuids.PAYMENT_SYSTEM_IIKO_NET.getId());
        paymentType.createProperty("paymentSystem").setReferenceValue(paymentSystem);
        paymentType.createProperty("cardTypeName").setStringValue("iikoNet");
        XMLEntity cafeSetup = dao.loadSingleton("CafeSetup");
        // revenueAccount is written only when the chart of accounts in the CafeSetup singleton
        // resolves a revenuesWithoutDiscountsAccount entry; otherwise the property is not created
        // at all rather than set to null.
        XMLEntity accountEntity = dao.tryGetXMLEntityProperty(cafeSetup.getProperty("chartOfAccounts"), "revenuesWithoutDiscountsAccount");
        if (accountEntity != null) {
            paymentType.createProperty("revenueAccount").setReferenceValue(accountEntity);
        }
        paymentType.createProperty("checksNumber").setIntValue(2);
        paymentType.createProperty("showSignatureConfirmation").setBooleanValue(false);
        paymentType.createProperty("printErrorMessages").setBooleanValue(true);
        paymentType.createProperty("epitomeDefualtNumber").setIntValue(1);
        paymentType.createProperty("epitomeOutletNumber").setIntValue(21);
        paymentType.createProperty("epitomeCategoryMapping");
        paymentType.createProperty("epitomePrepaidOnly").setBooleanValue(false);
        paymentType.createProperty("edelweissDepartmentCode").setIntValue(21);
        paymentType.createProperty("hoistCanEditRoomNumber").setBooleanValue(false);
        paymentType.createProperty("proccessAsDiscount").setBooleanValue(false);
        // replaceDiscount is likewise omitted when the predefined DISCOUNT_CARD_TYPE_IIKO_NET
        // entity is absent, so the builder still succeeds on databases without it.
        XMLEntity discountEntity = dao.tryLoad(PredefinedGuids.DISCOUNT_CARD_TYPE_IIKO_NET.getId());
        if (discountEntity != null) {
            paymentType.createProperty("replaceDiscount").setReferenceValue(discountEntity);
        }
        paymentType.createProperty("canDisplayChange").setBooleanValue(false);
        paymentType.createProperty("iikoNetPaymentCode").setStringValue("MobileCard");
        paymentType.setDeleted(true);
        return paymentType;
    }

    /**
     * Builds the bonus payment type the same way as createMobilePaymentType, but with printCheque
     * false while printNonFiscalCheque stays true, hideInFront false, proccessAsDiscount true, and
     * an iikoNetPaymentCode property left without a value.
     */
    @NotNull
    private XMLEntity createBonusPaymentType() {
        XMLEntityDao dao = getXmlDao();
        XMLEntity paymentType = XMLEntity.newEntity("NonCashPaymentType", PredefinedGuids.PAYMENT_TYPE_PLAZIUS_BONUS.getId());
        paymentType.createProperty("lastModifyNode").makeNull();
        paymentType.createProperty("deleted").setBooleanValue(true);
        Date now = new Date();
        paymentType.createProperty("modified").setDateValue(now);
        paymentType.createProperty("created").setDateValue(now);
        paymentType.createProperty("deletedDate").setDateValue(now);
        paymentType.createProperty("userCreatedId").makeNull();
        paymentType.createProperty("userModifiedId").makeNull();
        paymentType.createOrUpdateLocalizableProperty("name", LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_PaymentTypeNameBonusPlazius),
                RestoDbSetupResources.DbSetup_PaymentTypeNameBonusPlazius.getResId());
        paymentType.createProperty("printCheque").setBooleanValue(false);
        paymentType.createProperty("printNonFiscalCheque").setBooleanValue(true);
        paymentType.createProperty("chequeCaption").setStringValue(LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_PaymentTypeNameBonusPlazius));
        paymentType.createProperty("combinable").setBooleanValue(true);
        paymentType.createProperty("paymentGroup").setStringValue("NON_CASH");
        paymentType.createProperty("comment").setStringValue(LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_PaymentTypeCommentPlazius));
        paymentType.createProperty("hideInFront").setBooleanValue(false);
        paymentType.createProperty("departments").makeNull();
        paymentType.createProperty("discount").makeNull();
        paymentType.createProperty("compatibleCategories").makeNull();
        paymentType.createProperty("cashMemoChequeCopiesCount").setIntValue(0);
        paymentType.createProperty("openCashDrawerOnPay").setBooleanValue(true);
        paymentType.createProperty("setExactPrice").setBooleanValue(false);
        paymentType.createProperty("canBeCreatedExternallyFromBiz").setBooleanValue(false);
        paymentType.createProperty("code");
        paymentType.createProperty("paymentProcessingType").setStringValue("INTERNAL");
        XMLEntity paymentSystem = dao.load(PredefinedGuids.PAYMENT_SYSTEM_IIKO_NET.getId());
        paymentType.createProperty("paymentSystem").setReferenceValue(paymentSystem);
        paymentType.createProperty("cardTypeName").setStringValue("iikoNet");
        XMLEntity cafeSetup = dao.loadSingleton("CafeSetup");
        XMLEntity accountEntity = dao.tryGetXMLEntityProperty(cafeSetup.getProperty("chartOfAccounts"), "revenuesWithoutDiscountsAccount");
        if (accountEntity != null) {
            paymentType.createProperty("revenueAccount").setReferenceValue(accountEntity);
        }
        paymentType.createProperty("checksNumber").setIntValue(2);
        paymentType.createProperty("showSignatureConfirmation").setBooleanValue(false);
        paymentType.createProperty("printErrorMessages").setBooleanValue(true);
        paymentType.createProperty("epitomeDefualtNumber").setIntValue(1);
        paymentType.createProperty("epitomeOutletNumber").setIntValue(21);
        paymentType.createProperty("epitomeCategoryMapping");
        paymentType.createProperty("epitomePrepaidOnly").setBooleanValue(false);
        paymentType.createProperty("edelweissDepartmentCode").setIntValue(21);
        paymentType.createProperty("hoistCanEditRoomNumber").setBooleanValue(false);
        paymentType.createProperty("proccessAsDiscount").setBooleanValue(true);
        XMLEntity discountEntity = dao.tryLoad(PredefinedGuids.DISCOUNT_CARD_TYPE_IIKO_NET.getId());
        if (discountEntity != null) {
            paymentType.createProperty("replaceDiscount").setReferenceValue(discountEntity);
        }
        paymentType.createProperty("canDisplayChange").setBooleanValue(false);
        // Created with no value, unlike the mobile type's "MobileCard".
        paymentType.createProperty("iikoNetPaymentCode");
        paymentType.setDeleted(true);
        return paymentType;
    }

    /**
     * Builds an unsaved SERVICE product under the given group. num and fastCode are raw counters
     * chosen by runUpgradeScript and are turned into strings here by formatProductNum and
     * formatFastCode, so callers must pass values already past the current maxima. Unlike the
     * payment types, no deleted flag is set here; markDeleted sets it after the product has been
     * saved. accountingCategory and mainUnit are left out entirely when the goods category or a
     * "pieces" unit cannot be found.
     */
    private XMLEntity createProduct(@NotNull Guid id,
                                    @NotNull LocalizedMessages name,
                                    @NotNull XMLEntity productGroup,
                                    @NotNull BigInteger num,
                                    @NotNull BigInteger fastCode) {
        XMLEntity service = XMLEntity.newEntity("Product", id);
        service.createProperty("localId").setIntValue(LocalIdHelper.getNextLocalId(getXmlDao(), "Product"));
        service.createProperty("lastModifyNode").makeNull();
        Date now = new Date();
        service.createProperty("modified").setDateValue(now);
        service.createProperty("created").setDateValue(now);
        service.createProperty("deletedDate").setDateValue(now);
        service.createProperty("userCreatedId").makeNull();
        service.createProperty("userModifiedId").makeNull();
        service.createOrUpdateLocalizableProperty("name", LocalizationUtil.getMessage(name), name.getResId());
        service.createProperty("description");
        service.createProperty("num").setStringValue(ProductCodeHelper.formatProductNum(num));
        service.createProperty("parent").setReferenceValue(productGroup);
        service.createProperty("code").setStringValue(ProductCodeHelper.formatFastCode(fastCode));
        service.createProperty("userCreated").makeNull();
        service.createProperty("userModified").makeNull();
        service.createProperty("modifiers");
        service.createProperty("modifierSchema").makeNull();
        service.createProperty("modifierSchemaRedefinitions").makeNull();
        service.createProperty("priceMarkupPercent").makeNull();
        service.createProperty("color").makeNull();
        service.createProperty("fontColor").makeNull();
        service.createProperty("position").makeNull();
        service.createProperty("taxCategory").makeNull();
        service.createProperty("category").makeNull();
        XMLEntity defaultAccountingCategory = tryFindDefaultAccountingCategory();
        if (defaultAccountingCategory != null) {
            service.createProperty("accountingCategory").setReferenceValue(defaultAccountingCategory);
        }
        service.createProperty("markupSettings");
        service.createProperty("isFixedPrice").setBooleanValue(false);
        service.createProperty("customCategories");
        service.createProperty("producer").makeNull();
        service.createProperty("producers").makeNull();
        service.createProperty("alcoholClass").makeNull();
        service.createProperty("egaisAlcCode").makeNull();
        service.createProperty("minimalStoreBalanceLevels");
        service.createProperty("defaultMinimumStoreBalanceLevel").makeNull();
        service.createProperty("maximumStoreBalanceLevels");
        service.createProperty("defaultMaximumStoreBalanceLevel").makeNull();
        service.createProperty("franchiseUniqueId").makeNull();
        service.createProperty("franchiseOriginalId").makeNull();
        service.createProperty("franchiseMasterId").makeNull();
        service.createProperty("gtin").makeNull();
        service.createProperty("fullName");
        XMLEntity unitPieces = tryFindUnitPieces();
        if (unitPieces != null) {
            service.createProperty("mainUnit").setReferenceValue(unitPieces);
        }
        service.createProperty("additionalUnits");
        service.createProperty("excludedSections").makeNull();
        service.createProperty("containers");
        service.createProperty("defaultContainerId").makeNull();
        service.createProperty("productScale").makeNull();
        service.createProperty("productSizeFactors").makeNull();
        service.createProperty("disabledProductSizes").makeNull();
        service.createProperty("defaultSalePrice").setBigDecimalValue(BigDecimal.ONE);
        service.createProperty("receiptsSum").makeNull();
        service.createProperty("estimatedPurchasePrice").setBigDecimalValue(BigDecimal.ZERO);
        service.createProperty("placeType").makeNull();
        service.createProperty("inventoryPeriodDays").setIntValue(0);
        service.createProperty("nameEnglish");
        service.createProperty("fullNameEnglish");
        service.createProperty("descriptionEnglish");
        service.createProperty("defaultIncludedInMenu").setBooleanValue(false);
        service.createProperty("type").setStringValue("SERVICE");
        service.createProperty("fatAmount").setBigDecimalValue(BigDecimal.ZERO);
        service.createProperty("fiberAmount").setBigDecimalValue(BigDecimal.ZERO);
        service.createProperty("carbohydrateAmount").setBigDecimalValue(BigDecimal.ZERO);
        service.createProperty("energyAmount").setBigDecimalValue(BigDecimal.ZERO);
        service.createProperty("unitWeight").setBigDecimalValue(BigDecimal.ONE);
        service.createProperty("unitCapacity").setBigDecimalValue(BigDecimal.ZERO);
        service.createProperty("isCalculateUnitWeight").setBooleanValue(true);
        service.createProperty("notLoadAsemblyChartsToBackupDB").setBooleanValue(false);
        service.createProperty("productTypeForCooking").makeNull();
        service.createProperty("cookingType").makeNull();
        service.createProperty("images").makeNull();
        service.createProperty("isDishOfDay").setBooleanValue(false);
        service.createProperty("isFlyerProgram").setBooleanValue(false);
        service.createProperty("canBuyFromCashdesk").setBooleanValue(false);
        service.createProperty("invoiceSupplier").makeNull();
        service.createProperty("prechequePrintable").setBooleanValue(true);
        service.createProperty("chequePrintable").setBooleanValue(true);
        service.createProperty("useBalanceForInventory").setBooleanValue(false);
        service.createProperty("useBalanceForSell").setBooleanValue(false);
        service.createProperty("useRangeForInvoices").setBooleanValue(false);
        service.createProperty("isTimePayProduct").setBooleanValue(false);
        service.createProperty("barcodes").makeNull();
        service.createProperty("expirationDate").makeNull();
        service.createProperty("cookWithMainDish").setBooleanValue(true);
        service.createProperty("sourceNature").makeNull();
        service.createProperty("rateSchedule").makeNull();
        service.createProperty("relativeRateSchedule").setBooleanValue(false);
        service.createProperty("minimumTimePayProductDurationMinutes").makeNull();
        service.createProperty("timePayProductDurationStepMinutes").setIntValue(1);
        service.createProperty("printOnAdd").setBooleanValue(false);
        service.createProperty("coldLossPercent").setIntValue(0);
        service.createProperty("hotLossPercent").setIntValue(0);
        service.createProperty("amountIndependentOfParentAmount").setBooleanValue(false);
        service.createProperty("nameKitchen").makeNull();
        service.createProperty("cookingTimeNormal").makeNull();
        service.createProperty("cookingTimePeak").makeNull();
        service.createProperty("useDefaultCookingTime").setBooleanValue(true);
        service.createProperty("canSetOpenPrice").setBooleanValue(false);
        service.createProperty("canChangeAmountCookedDish").setBooleanValue(false);
        service.createProperty("allergenGroups").makeNull();
        service.createProperty("percentageOfAlcohol").setIntValue(0);
        service.createProperty("isPercentageOfAlcoholApplicable").setBooleanValue(false);
        return service;
    }

    /**
     * Builds the unsaved root product group (parent null) that both products hang under, with type
     * PRODUCTS and zero markup and nds. Its num comes from the "ProductGroup" maximum and is
     * formatted with formatGroupNum, while its code shares the fast-code series with the products.
     * Like the products it is saved undeleted and only flagged deleted by markDeleted at the end
     * of runUpgradeScript.
     */
    private XMLEntity createProductGroup(@NotNull BigInteger num, @NotNull BigInteger fastCode) {
        XMLEntity group = XMLEntity.newEntity("ProductGroup", PredefinedGuids.PRODUCT_GROUP_PLAZIUS.getId());
        group.createProperty("lastModifyNode").makeNull();
        group.createProperty("localId").setIntValue(LocalIdHelper.getNextLocalId(getXmlDao(), "ProductGroup"));
        Date now = new Date();
        group.createProperty("modified").setDateValue(now);
        group.createProperty("created").setDateValue(now);
        group.createProperty("deletedDate").setDateValue(now);
        group.createProperty("userCreatedId").makeNull();
        group.createProperty("userModifiedId").makeNull();
        group.createOrUpdateLocalizableProperty("name", LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_ProductGroupNamePlazius),
                RestoDbSetupResources.DbSetup_ProductGroupNamePlazius.getResId());
        group.createProperty("description");
        group.createProperty("num").setStringValue(ProductCodeHelper.formatGroupNum(num));
        group.createProperty("parent").makeNull();
        group.createProperty("code").setStringValue(ProductCodeHelper.formatFastCode(fastCode));
        group.createProperty("userCreated").makeNull();
        group.createProperty("userModified").makeNull();
        group.createProperty("modifiers");
        group.createProperty("modifierSchema").makeNull();
        group.createProperty("modifierSchemaRedefinitions").makeNull();
        group.createProperty("priceMarkupPercent").setBigDecimalValue(BigDecimal.ZERO);
        group.createProperty("color").makeNull();
        group.createProperty("fontColor").makeNull();
        group.createProperty("position").makeNull();
        group.createProperty("nds").setIntValue(0);
        group.createProperty("taxCategory").makeNull();
        group.createProperty("category").makeNull();
        XMLEntity defaultAccountingCategory = tryFindDefaultAccountingCategory();
        if (defaultAccountingCategory != null) {
            group.createProperty("accountingCategory").setReferenceValue(defaultAccountingCategory);
        }
        group.createProperty("markupSettings");
        group.createProperty("isFixedPrice").setBooleanValue(false);
        group.createProperty("customCategories");
        group.createProperty("producer").makeNull();
        group.createProperty("producers").makeNull();
        group.createProperty("alcoholClass").makeNull();
        group.createProperty("egaisAlcCode").makeNull();
        group.createProperty("minimalStoreBalanceLevels");
        group.createProperty("defaultMinimumStoreBalanceLevel").makeNull();
        group.createProperty("maximumStoreBalanceLevels");
        group.createProperty("defaultMaximumStoreBalanceLevel").makeNull();
        group.createProperty("franchiseUniqueId").makeNull();
        group.createProperty("franchiseOriginalId").makeNull();
        group.createProperty("franchiseMasterId").makeNull();
        group.createProperty("type").setStringValue("PRODUCTS");
        group.createProperty("includeInReport").setBooleanValue(true);
        group.createProperty("isChainRoot").setBooleanValue(false);
        group.createProperty("visibilityFilter").makeNull();
        return group;
    }

    /**
     * Builds an unsaved IikoNetSettings record tied to one payment type through relatedType, under
     * a freshly generated Guid, so each call yields a distinct record; the record itself is not
     * deleted even though its payment type is. isBonusPaymentType drives three values: only the
     * bonus variant fills applicablePaymentTypes from FiscalPaymentTypeCalculator, and
     * combineWithOtherBonuses and applyBonusIfDiscountApplied both take the flag, so the mobile
     * variant gets false for both and an applicable-types property with no value.
     */
    private XMLEntity createIikoNetSettings(XMLEntity paymentType, boolean isBonusPaymentType) {
        XMLEntity plaziusSettings = XMLEntity.newEntity("IikoNetSettings", Guid.next());
        plaziusSettings.createProperty("lastModifyNode").makeNull();
        plaziusSettings.createProperty("deleted").setBooleanValue(false);
        Date now = new Date();
        plaziusSettings.createProperty("modified").setDateValue(now);
        plaziusSettings.createProperty("created").setDateValue(now);
        plaziusSettings.createProperty("deletedDate").makeNull();
        // The record-level service address is a fixed string, while each per-department entry
        // built below starts with an empty address instead.
        plaziusSettings.createProperty("iikoNetServiceAddress").setStringValue("http://bonus-service.example:9000/");
        plaziusSettings.createProperty("iikoNetPosServerAddress").makeNull();
        plaziusSettings.createProperty("shouldUsePos").setBooleanValue(true);
        plaziusSettings.createProperty("iikoNetId").makeNull();
        plaziusSettings.createProperty("password").makeNull();
        // Only departments not marked deleted get an entry; with no such departments the map stays
        // empty.
        List<XMLEntity> departments = getXmlDao().loadAllNotDeleted("Department");
        plaziusSettings.createProperty("departmentSpecific").setMapValue(createDepartmentSpecific(departments));
        XMLValue applicablePaymentTypes = plaziusSettings.createProperty("applicablePaymentTypes");
        if (isBonusPaymentType) {
            applicablePaymentTypes.setCollectionValue(FiscalPaymentTypeCalculator.getApplicableTypes(getXmlDao()));
        }
        plaziusSettings.createProperty("combineWithOtherBonuses").setBooleanValue(isBonusPaymentType);
        plaziusSettings.createProperty("applyBonusIfDiscountApplied").setBooleanValue(isBonusPaymentType);
        plaziusSettings.createProperty("relatedType").setReferenceValue(paymentType);
        return plaziusSettings;
    }

    @NotNull
    private Map<XMLValue, XMLValue> createDepartmentSpecific(List<XMLEntity> departments) {
        Map<XMLValue, XMLValue> settingsPerDepartment = new HashMap<>();
        for (XMLEntity department : departments) {
            XMLValue settings = XMLValue.newEmptyValue("IikoNetDepartmentSettings");
            settings.createProperty("iikoNetServiceAddress").setStringValue("");
            settings.createProperty("iikoNetPosServerAddress").makeNull();
            settings.createProperty("shouldUsePos").setBooleanValue(false);
            settings.createProperty("iikoNetId").setStringValue(PLACEHOLDER_VALUE);
            settings.createProperty("password").setStringValue(PLACEHOLDER_VALUE);

            // Keys are wrapped with XMLValue.newReferenceValue so the map holds references to
            // departments rather than the entities themselves.
            settingsPerDepartment.put(XMLValue.newReferenceValue(department), settings);
        }
        return settingsPerDepartment;
    }

    @Nullable
    private XMLEntity tryFindUnitPieces() {
        XMLEntityDao xmlDao = getXmlDao();
        List<XMLEntity> measureUnits = xmlDao.loadAll("MeasureUnit");
        return measureUnits.stream().filter(unit -> {
            XMLValue systemNameProperty = unit.tryGetProperty("systemName");
            return systemNameProperty != null && "pieces".equals(systemNameProperty.getStringValue());
        }).findAny().orElse(null);
    }

    @Nullable
    private XMLEntity tryFindDefaultAccountingCategory() {
        return getXmlDao().tryLoad(PredefinedGuids.ACCOUNTING_CATEGORY_GOODS.getId());
    }

    /**
     * A null from tryLoad means the system is missing; this gate is what lets the later builders
     * call dao.load on the same id without a check.
     */
    private boolean iikoNetSystemExists() {
        return getXmlDao().tryLoad(PredefinedGuids.PAYMENT_SYSTEM_IIKO_NET.getId()) != null;
    }

    /**
     * Scans all NonCashPaymentType entities and is true as soon as one has a paymentSystem
     * property whose guid equals the predefined system's id; types without the property are
     * ignored. An empty result gives false, which lets runUpgradeScript proceed.
     */
    private boolean anyIikoNetPaymentTypeExists() {
        XMLEntityDao dao = getXmlDao();
        List<XMLEntity> existingPaymentTypes = dao.loadAll("NonCashPaymentType");
        return existingPaymentTypes.stream().anyMatch(type -> {
            XMLValue paymentSystem = type.tryGetProperty("paymentSystem");
            return paymentSystem != null && PredefinedGuids.PAYMENT_SYSTEM_IIKO_NET.getId().equals(paymentSystem.getGuidValue());
        });
    }

    /**
     * Sets the deleted flag on each given entity in memory and persists them all with a single
     * updateAll call. runUpgradeScript calls it last, after the group and both products have been
     * saved and the payment system updated to reference the products, so those references are in
     * place before the entities are flagged. With no arguments it issues updateAll on an empty
     * list.
     */
    private void markDeleted(XMLEntity... entities){
        for (XMLEntity entity : entities) {
            entity.setDeleted(true);
        }
        getXmlDao().updateAll(Arrays.asList(entities));
    }
}
