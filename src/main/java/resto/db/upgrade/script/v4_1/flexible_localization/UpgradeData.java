/*
 * Builds fixed lookup tables that tie localization keys to entity types and their fields, all
 * filled once during class initialization and read through public static fields. DATA is an
 * ordered list of (field name, entity type name, key) triplets. CUSTOM_LOCALIZABLE_FIELD_MAP runs
 * the other way, from a field other than "name" to the entity types that use it, while
 * OLD_NAMES_MAP gives one field name per entity type and NPE_NAMES is a plain set of entity type
 * names. Every non-"name" field and type pair used in DATA is also present in
 * CUSTOM_LOCALIZABLE_FIELD_MAP, and every OLD_NAMES_MAP key and every type in that multimap is
 * also in NPE_NAMES. Field initializers and the static block run in textual order, so all four
 * collections exist before the block fills DATA and the multimap.
 */
package resto.db.upgrade.script.v4_1.flexible_localization;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.javatuples.Triplet;

/**
 * Only static members and no methods; the shown code never instantiates it. The JVM runs class
 * initialization once, on first use, and blocks other threads until it finishes, so readers never
 * see a half-filled DATA. Final on each field fixes only the reference: the collections stay
 * mutable, and whatever any code adds or removes later is seen by every reader.
 */
public class UpgradeData {

    /**
     * ArrayList keeps insertion order and duplicates, so iteration returns triplets exactly as the
     * static block adds them. In each triplet, value0 is the field, value1 the entity type and
     * value2 the key; for example Triplet.with("name", "Store", "DbSetup_mainStore") gives
     * getValue0() == "name". One key may appear under several types or fields, as with Account and
     * BudgetPlanItemAccount or PaymentSystem. JurPerson is the only entity type in DATA that is
     * not in NPE_NAMES.
     */
    public static final Collection<Triplet<String, String, String>> DATA = new ArrayList<Triplet<String, String, String>>();
    /**
     * Keyed by field name, with entity type names as values, the reverse of the triplet order in
     * DATA. HashMultimap ignores a repeated key and value pair and keeps no iteration order.
     * "name" is never a key, and get on a missing key returns an empty collection rather than
     * null. For example, get("comment") yields six types in no fixed order.
     */
    public static final Multimap<String, String> CUSTOM_LOCALIZABLE_FIELD_MAP = HashMultimap.create();
    /**
     * Double-brace initialization: an anonymous HashMap subclass whose instance initializer runs
     * the puts while the map is constructed. Each type holds exactly one field, so a second put
     * for the same type would replace the first. For example, get("Terminal") returns
     * "friendlyName", and get("PaymentSystem") returns null because PaymentSystem is not a key
     * here, even though CUSTOM_LOCALIZABLE_FIELD_MAP lists it under friendlyName.
     */
    public static final Map<String, String> OLD_NAMES_MAP = new HashMap<String, String>() {{
        // DiscountCard and Certificate are the only two keys whose field is not "friendlyName".
        // Neither type appears in DATA, which uses DiscountCardType rather than DiscountCard.
        put("DiscountCard", "ownerName");
        put("Certificate", "series");

        // All twelve entries from here to the end of the initializer map to "friendlyName". Only
        // CashRegister and DiscountDevice among them occur in DATA, and there only with the "name"
        // field.
        put("Camera", "friendlyName");
        put("CardProcessingDevice", "friendlyName");
        put("CashDrawerDevice", "friendlyName");
        put("CashRegister", "friendlyName");
        put("CustomerDisplayDevice", "friendlyName");
        put("DiscountDevice", "friendlyName");
        put("PetrolController", "friendlyName");
        put("PetrolLevelGauge", "friendlyName");
        put("PowerDevice", "friendlyName");
        put("PrinterDevice", "friendlyName");
        put("ScaleDevice", "friendlyName");
        put("Terminal", "friendlyName");
    }};

    /**
     * Sets.newHashSet returns a mutable HashSet, so order is not kept and a repeated name would
     * collapse into one entry. Membership checks go through contains. The set includes every
     * OLD_NAMES_MAP key and every type in CUSTOM_LOCALIZABLE_FIELD_MAP, and also types with no
     * DATA entries at all, such as Product or Table.
     */
    public static final Set<String> NPE_NAMES = Sets.newHashSet("AlcoholClassGroup",
            "AlcoholClass", "BudgetPlanItemAccount", "CashFlowCategory", "Account", "ProductGroup", "ScheduleType",
            "PaymentSystem", "WriteoffPaymentType", "PulsarMapping", "CustomCategoryValue", "Store",
            "Product", "PlastekMapping", "CustomCategoryList", "PetrolVessel", "SchedulePenalty", "OrderType",
            "DiscountCard", "ProductTreeEntity", "MissPenalty", "RemovalType", "AgentDevice",
            "CashPaymentType", "Camera", "AutoPenaltyType", "ExternalApiPaymentType", "NonCashPaymentType",
            "CashDrawerDevice",
            "ConfigurablePaymentType", "Agent", "CookingType", "Conception",
            "PetrolLevelGauge", "SessionClosePenaltyType", "IncentiveProgram", "ChequeTemplate", "Role",
            "DeliveryCancelCause", "CashRegister", "MeasureUnit", "FrontReport", "EpitomeMapping",
            "StoreSummaryReportSettings", "CookingPlaceType", "DiscountType", "DepartmentCategory", "ProductCategory",
            "Region", "EdelweissMapping", "Certificate", "ScaleDevice", "ProductTypeForCooking", "Group", "User",
            "CardProcessingMapping", "PointOfSale", "RestaurantSectionSchema",
            "CustomerDisplayDevice", "RestaurantSection", "PowerDevice", "PaymentType",
            "VoucherPaymentType", "OlapReportSetting", "PenaltyOrBonusType", "HoistMapping",
            "AccountingCategory", "EventsJournalPreset", "DiscountPeriod",
            "Table", "FlyerDiscountType", "TaxCategory", "CardProcessingDevice", "PrinterDevice",
            "Terminal", "LuckyTicketDiscountType", "DiscountCardType", "GroupLocation",
            "CreditPaymentType", "TemplateReportItem",
            "AttendanceType", "PetrolController", "ClientPriceCategory",
            "SalePoint", "DiscountDevice", "PayInOutType");

    static {
        // putAll adds one key and value pair per list element. A type may sit under several
        // fields: PenaltyOrBonusType, MissPenalty, SchedulePenalty and SessionClosePenaltyType are
        // listed again under "comment" below. containsEntry("notation", "SessionClosePenaltyType")
        // is true even though DATA holds no notation triplet for that type.
        CUSTOM_LOCALIZABLE_FIELD_MAP.putAll("notation", Arrays.asList("AttendanceType", "ScheduleType", "PenaltyOrBonusType", "MissPenalty",
                "SchedulePenalty", "SessionClosePenaltyType"));
        // StoreSummaryReportSettings, SchedulePenalty and DiscountCardType have matching "comment"
        // triplets in DATA. PenaltyOrBonusType, MissPenalty and SessionClosePenaltyType are listed
        // here but have none.
        CUSTOM_LOCALIZABLE_FIELD_MAP.putAll("comment", Arrays.asList("PenaltyOrBonusType", "MissPenalty",
                "SchedulePenalty", "SessionClosePenaltyType", "StoreSummaryReportSettings", "DiscountCardType"));
        // Only DiscountCardType has a "shortName" triplet in DATA; FlyerDiscountType and
        // LuckyTicketDiscountType appear only here and in NPE_NAMES.
        CUSTOM_LOCALIZABLE_FIELD_MAP.putAll("shortName", Arrays.asList("DiscountCardType", "FlyerDiscountType",
                "LuckyTicketDiscountType"));
        // PaymentSystem is the only type under "friendlyName" in this multimap; the device types
        // that map to friendlyName in OLD_NAMES_MAP are kept separately there and do not appear
        // here.
        CUSTOM_LOCALIZABLE_FIELD_MAP.putAll("friendlyName", Arrays.asList("PaymentSystem"));
        // Matches the four "fullName" MeasureUnit triplets added further down.
        CUSTOM_LOCALIZABLE_FIELD_MAP.putAll("fullName", Arrays.asList("MeasureUnit"));
        // FrontReport is the only type with a "categoryName" field, and the five REPORTCATEGORY_
        // triplets below are its only entries for it.
        CUSTOM_LOCALIZABLE_FIELD_MAP.putAll("categoryName", Arrays.asList("FrontReport"));

        // DiscountCardType
        DATA.add(Triplet.with("comment", "DiscountCardType", "DbSetup_Discount_type_iikoNet_comment"));

        // StoreSummaryReportSettings
        DATA.add(Triplet.with("comment", "StoreSummaryReportSettings", "StoreSummaryReport_IncomingInvoices_description"));
        // Each comment key is the matching name key from the StoreSummaryReportSettings "name"
        // group further down plus "_description", in the same order, eighteen in each group. For
        // this type the comment triplets therefore come before its name triplets in DATA.
        DATA.add(Triplet.with("comment", "StoreSummaryReportSettings", "StoreSummaryReport_DishesExpenses_description"));
        DATA.add(Triplet.with("comment", "StoreSummaryReportSettings", "StoreSummaryReport_InventoryCorrections_description"));
        DATA.add(Triplet.with("comment", "StoreSummaryReportSettings", "StoreSummaryReport_IncomingInvoicesBySupplier_description"));
        DATA.add(Triplet.with("comment", "StoreSummaryReportSettings", "StoreSummaryReport_IncomingInvoicesByCategory_description"));
        DATA.add(Triplet.with("comment", "StoreSummaryReportSettings", "StoreSummaryReport_IncomingInvoicesByProduct_description"));
        DATA.add(Triplet.with("comment", "StoreSummaryReportSettings", "StoreSummaryReport_DishGroupExpenses_description"));
        DATA.add(Triplet.with("comment", "StoreSummaryReportSettings", "StoreSummaryReport_GoodExpenses_description"));
        DATA.add(Triplet.with("comment", "StoreSummaryReportSettings", "StoreSummaryReport_ProductionDishes_description"));
        DATA.add(Triplet.with("comment", "StoreSummaryReportSettings", "StoreSummaryReport_InventoryCorrectionsByGroup_description"));
        DATA.add(Triplet.with("comment", "StoreSummaryReportSettings", "StoreSummaryReport_IncomingInvoicesByGroup_description"));
        DATA.add(Triplet.with("comment", "StoreSummaryReportSettings", "StoreSummaryReport_GoodsGroupExpenses_description"));
        DATA.add(Triplet.with("comment", "StoreSummaryReportSettings", "StoreSummaryReport_InventoryCorrectionsByCategory_description"));
        DATA.add(Triplet.with("comment", "StoreSummaryReportSettings", "StoreSummaryReport_DailyGoodExpenses_description"));
        DATA.add(Triplet.with("comment", "StoreSummaryReportSettings", "StoreSummaryReport_DishCategoryExpenses_description"));
        DATA.add(Triplet.with("comment", "StoreSummaryReportSettings", "StoreSummaryReport_IncomingInvoicesByProductAndSupplier_description"));
        DATA.add(Triplet.with("comment", "StoreSummaryReportSettings", "StoreSummaryReport_GoodsCategoryExpenses_description"));
        DATA.add(Triplet.with("comment", "StoreSummaryReportSettings", "StoreSummaryReport_ProductionProductExpenses_description"));

        // User
        DATA.add(Triplet.with("name", "User", "DBSetup_user_admin"));
        // Keys are exact, case-sensitive strings. The "DBSetup_" prefix here differs from the
        // "DbSetup_" used by most other sections, and the spellings must be kept as written for
        // the keys to match.
        DATA.add(Triplet.with("name", "User", "DBSetup_user_delivery"));
        DATA.add(Triplet.with("name", "User", "DBSetup_user_intergation"));
        DATA.add(Triplet.with("name", "User", "DBSetup_user_iikoBiz"));

        // Account
        DATA.add(Triplet.with("name", "Account", "DbSetup_Account_cashAssets"));
        // Account gets forty-one name keys, ending with MainCashAccount, which has no
        // DbSetup_Account_ prefix. Every key is a full literal string; none is built from a
        // prefix.
        DATA.add(Triplet.with("name", "Account", "DbSetup_Account_bankAssets"));
        DATA.add(Triplet.with("name", "Account", "DbSetup_Account_cashInTheWay"));
        DATA.add(Triplet.with("name", "Account", "DbSetup_Account_cashCollectingToBank"));
        DATA.add(Triplet.with("name", "Account", "DbSetup_Account_nonCash"));
        DATA.add(Triplet.with("name", "Account", "DbSetup_Account_creditAccount"));
        DATA.add(Triplet.with("name", "Account", "DbSetup_Account_moneyGivenOnAccount"));
        DATA.add(Triplet.with("name", "Account", "DbSetup_Account_cashTakenOnAccount"));
        DATA.add(Triplet.with("name", "Account", "DbSetup_Account_toolsAndEquipment"));
        DATA.add(Triplet.with("name", "Account", "DbSetup_Account_intangibleAssets"));
        DATA.add(Triplet.with("name", "Account", "DbSetup_Account_receivedCredits"));
        DATA.add(Triplet.with("name", "Account", "DbSetup_Account_prepayAccount"));
        DATA.add(Triplet.with("name", "Account", "DbSetup_Account_employeeDeposits"));
        DATA.add(Triplet.with("name", "Account", "DbSetup_Account_clientDeposits"));
        DATA.add(Triplet.with("name", "Account", "DbSetup_Account_suppliersAccount"));
        DATA.add(Triplet.with("name", "Account", "DbSetup_Account_internalSuppliersAccount"));
        DATA.add(Triplet.with("name", "Account", "DbSetup_Account_suppliersAdvancePaymentAccount"));
        DATA.add(Triplet.with("name", "Account", "DbSetup_Account_openingBalance"));
        DATA.add(Triplet.with("name", "Account", "DbSetup_Account_capitalInFlow"));
        DATA.add(Triplet.with("name", "Account", "DbSetup_Account_capitalOutFlow"));
        DATA.add(Triplet.with("name", "Account", "DbSetup_Account_revenuesAccount"));
        DATA.add(Triplet.with("name", "Account", "DbSetup_Account_discountsAccount"));
        DATA.add(Triplet.with("name", "Account", "DbSetup_Account_otherIncome"));
        DATA.add(Triplet.with("name", "Account", "DbSetup_Account_inventorySurplus"));
        DATA.add(Triplet.with("name", "Account", "DbSetup_Account_costOfGoodsSold"));
        DATA.add(Triplet.with("name", "Account", "DbSetup_Account_inexpensiveGoods"));
        DATA.add(Triplet.with("name", "Account", "DbSetup_Account_costCalculationCorrection"));
        DATA.add(Triplet.with("name", "Account", "DbSetup_Account_salaryExpense"));
        DATA.add(Triplet.with("name", "Account", "DbSetup_Account_artistsExpense"));
        DATA.add(Triplet.with("name", "Account", "DbSetup_Account_representativeExpense"));
        DATA.add(Triplet.with("name", "Account", "DbSetup_Account_amortizationExpense"));
        DATA.add(Triplet.with("name", "Account", "DbSetup_Account_otherExpense"));
        DATA.add(Triplet.with("name", "Account", "DbSetup_Account_employeesFreeFood"));
        DATA.add(Triplet.with("name", "Account", "DbSetup_Account_inventoryShortage"));
        DATA.add(Triplet.with("name", "Account", "DbSetup_Account_employeeCurrentLiabilities"));
        DATA.add(Triplet.with("name", "Account", "DbSetup_Account_revenueIncoming"));
        DATA.add(Triplet.with("name", "Account", "DbSetup_Account_salesNdsAccount"));
        DATA.add(Triplet.with("name", "Account", "DbSetup_Account_ndsAccount"));
        DATA.add(Triplet.with("name", "Account", "DbSetup_Account_cashRegistersAccount"));
        DATA.add(Triplet.with("name", "Account", "DbSetup_Account_revenuesWithoutDiscountsAccount"));
        DATA.add(Triplet.with("name", "Account", "MainCashAccount"));

        // BudgetPlanItemAccount
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "DbSetup_Account_cashAssets"));
        // The same forty-one keys, in the same order as the Account group, are added again under
        // BudgetPlanItemAccount. Triplets compare by value, so each of these differs from its
        // Account twin only in value1 and stays a separate entry. Eight more BudgetPlanItemAccount
        // keys are added near the end, so a type's entries are not always next to each other in
        // DATA.
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "DbSetup_Account_bankAssets"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "DbSetup_Account_cashInTheWay"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "DbSetup_Account_cashCollectingToBank"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "DbSetup_Account_nonCash"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "DbSetup_Account_creditAccount"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "DbSetup_Account_moneyGivenOnAccount"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "DbSetup_Account_cashTakenOnAccount"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "DbSetup_Account_toolsAndEquipment"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "DbSetup_Account_intangibleAssets"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "DbSetup_Account_receivedCredits"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "DbSetup_Account_prepayAccount"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "DbSetup_Account_employeeDeposits"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "DbSetup_Account_clientDeposits"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "DbSetup_Account_suppliersAccount"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "DbSetup_Account_internalSuppliersAccount"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "DbSetup_Account_suppliersAdvancePaymentAccount"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "DbSetup_Account_openingBalance"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "DbSetup_Account_capitalInFlow"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "DbSetup_Account_capitalOutFlow"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "DbSetup_Account_revenuesAccount"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "DbSetup_Account_discountsAccount"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "DbSetup_Account_otherIncome"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "DbSetup_Account_inventorySurplus"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "DbSetup_Account_costOfGoodsSold"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "DbSetup_Account_inexpensiveGoods"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "DbSetup_Account_costCalculationCorrection"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "DbSetup_Account_salaryExpense"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "DbSetup_Account_artistsExpense"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "DbSetup_Account_representativeExpense"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "DbSetup_Account_amortizationExpense"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "DbSetup_Account_otherExpense"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "DbSetup_Account_employeesFreeFood"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "DbSetup_Account_inventoryShortage"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "DbSetup_Account_employeeCurrentLiabilities"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "DbSetup_Account_revenueIncoming"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "DbSetup_Account_salesNdsAccount"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "DbSetup_Account_ndsAccount"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "DbSetup_Account_cashRegistersAccount"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "DbSetup_Account_revenuesWithoutDiscountsAccount"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "MainCashAccount"));

        // AttendanceType
        DATA.add(Triplet.with("name", "AttendanceType", "DbSetup_attendance_type_night"));
        // The six name keys here have "notation" counterparts added further down that are the same
        // keys with "_short" appended, in the same order, e.g. DbSetup_attendance_type_night
        // becomes DbSetup_attendance_type_night_short. The "otpusk" key is used as written.
        DATA.add(Triplet.with("name", "AttendanceType", "DbSetup_attendance_type_ill"));
        DATA.add(Triplet.with("name", "AttendanceType", "DbSetup_attendance_type_away"));
        DATA.add(Triplet.with("name", "AttendanceType", "DbSetup_attendance_type_otpusk"));
        DATA.add(Triplet.with("name", "AttendanceType", "DbSetup_attendance_type_work"));
        DATA.add(Triplet.with("name", "AttendanceType", "DbSetup_attendance_type_weekend"));

        // CashFlowCategory
        DATA.add(Triplet.with("name", "CashFlowCategory", "CashFlowCategory_Salary"));
        // These keys have no DbSetup_ prefix, and "InternalTransafers" is spelled as the key
        // requires.
        DATA.add(Triplet.with("name", "CashFlowCategory", "CashFlowCategory_Invoices"));
        DATA.add(Triplet.with("name", "CashFlowCategory", "CashFlowCategory_MoneyGivenOnAccount"));
        DATA.add(Triplet.with("name", "CashFlowCategory", "CashFlowCategory_Prepay"));
        DATA.add(Triplet.with("name", "CashFlowCategory", "CashFlowCategory_SuppliersAdvancePayment"));
        DATA.add(Triplet.with("name", "CashFlowCategory", "CashFlowCategory_Gain"));
        DATA.add(Triplet.with("name", "CashFlowCategory", "CashFlowCategory_Rent"));
        DATA.add(Triplet.with("name", "CashFlowCategory", "CashFlowCategory_InternalTransafers"));

        // CashPaymentType
        DATA.add(Triplet.with("name", "CashPaymentType", "DbSetup_cashPaymentType"));

        // CashRegister
        DATA.add(Triplet.with("name", "CashRegister", "DbSetup_Virtual_CashRegister"));

        // CookingPlaceType
        DATA.add(Triplet.with("name", "CookingPlaceType", "DbSetup_cooking_place_bar"));
        DATA.add(Triplet.with("name", "CookingPlaceType", "DbSetup_cooking_place_kitchen"));

        // CookingType
        DATA.add(Triplet.with("name", "CookingType", "DbSetup_cookingType_prip"));
        // Seven cooking types, each stored under the "name" field only, with no notation or
        // comment entries.
        DATA.add(Triplet.with("name", "CookingType", "DbSetup_cookingType_baking"));
        DATA.add(Triplet.with("name", "CookingType", "DbSetup_cookingType_boilingWO"));
        DATA.add(Triplet.with("name", "CookingType", "DbSetup_cookingType_boilingW"));
        DATA.add(Triplet.with("name", "CookingType", "DbSetup_cookingType_noCooking"));
        DATA.add(Triplet.with("name", "CookingType", "DbSetup_cookingType_stewing"));
        DATA.add(Triplet.with("name", "CookingType", "DbSetup_cookingType_fry"));

        // CreditPaymentType
        DATA.add(Triplet.with("name", "CreditPaymentType", "DbSetup_creditPaymentType"));

        // DeliveryCancelCause
        DATA.add(Triplet.with("name", "DeliveryCancelCause", "DbSetup_move_to_new_delivery_terminal"));
        // All three DeliveryCancelCause keys use the "name" field; only the prefix case and
        // wording tell them apart.
        DATA.add(Triplet.with("name", "DeliveryCancelCause", "DbSetup_es_deleted_delivery_cancel_cause"));
        DATA.add(Triplet.with("name", "DeliveryCancelCause", "DbSetup_DeliveryCancelCause"));

        // DiscountCardType
        DATA.add(Triplet.with("name", "DiscountCardType", "DbSetup_Discount_type_iikoNet"));

        // DiscountDevice
        DATA.add(Triplet.with("name", "DiscountDevice", "DbSetup_DefaultDiscountDevice"));

        // FrontReport
        DATA.add(Triplet.with("name", "FrontReport", "REPORTSOURCE_NAME_SALES_BY_TYPE_WITH_TAX_SESSION_REPORT"));
        // FrontReport "name" keys come in two separate runs, this one and a later one that mixes
        // REPORTTYPE_ and REPORTSOURCE_ prefixes. Both runs use the same field, so anything that
        // collects FrontReport names from DATA gets both runs.
        DATA.add(Triplet.with("name", "FrontReport", "REPORTSOURCE_NAME_CHEQUE_TAPE_REPORT"));
        DATA.add(Triplet.with("name", "FrontReport", "REPORTSOURCE_NAME_ORDER_GAP_REPORT"));
        DATA.add(Triplet.with("name", "FrontReport", "REPORTSOURCE_NAME_PLASTEK_OPERATIONS_REPORT"));
        DATA.add(Triplet.with("name", "FrontReport", "REPORTSOURCE_NAME_PLASTEK_SUMMARY_REPORT"));
        DATA.add(Triplet.with("name", "FrontReport", "REPORTSOURCE_NAME_SESSION_HOURLY_REPORT"));
        DATA.add(Triplet.with("name", "FrontReport", "REPORTSOURCE_NAME_CAFE_SESSION_SALES_EXTENDED_REGISTER_REPORT"));
        DATA.add(Triplet.with("name", "FrontReport", "REPORTSOURCE_NAME_SESSION_DISCOUNT_REPORT"));
        DATA.add(Triplet.with("name", "FrontReport", "REPORTSOURCE_NAME_CAFE_SESSION_SALES_REGISTER_REPORT"));
        DATA.add(Triplet.with("name", "FrontReport", "REPORTSOURCE_NAME_X_REPORT"));
        DATA.add(Triplet.with("name", "FrontReport", "REPORTSOURCE_NAME_SUMMARY_REPORT"));
        DATA.add(Triplet.with("name", "FrontReport", "REPORTSOURCE_NAME_DISH_EXPENSE_SESSION_REPORT"));
        DATA.add(Triplet.with("name", "FrontReport", "REPORTSOURCE_NAME_PLASTEK_VERIFY_REPORT"));
        DATA.add(Triplet.with("name", "FrontReport", "REPORTSOURCE_NAME_PROBLEM_OPERATIONS_REPORT"));
        DATA.add(Triplet.with("name", "FrontReport", "REPORTSOURCE_NAME_EMPLOYEES_ATTENDANCES_REPORT"));
        DATA.add(Triplet.with("name", "FrontReport", "REPORTSOURCE_NAME_CAFE_SESSION_SUMMARY_REPORT"));
        DATA.add(Triplet.with("name", "FrontReport", "REPORTSOURCE_NAME_PAY_IN_OUT_REPORT"));
        DATA.add(Triplet.with("name", "FrontReport", "REPORTSOURCE_NAME_SESSION_SALES_REPORT"));
        DATA.add(Triplet.with("name", "FrontReport", "REPORTSOURCE_NAME_EMPLOYEES_NUTRITION_REPORT"));
        DATA.add(Triplet.with("name", "FrontReport", "REPORTSOURCE_NAME_DELIVERY_REPORT"));
        DATA.add(Triplet.with("name", "FrontReport", "REPORTSOURCE_NAME_SESSION_WRITEOFF_REPORT"));
        DATA.add(Triplet.with("name", "FrontReport", "REPORTSOURCE_NAME_SALES_BY_PAYMENT_TYPE_SESSION_REPORT"));
        DATA.add(Triplet.with("name", "FrontReport", "REPORTSOURCE_NAME_CAFE_SESSION_FULL_REPORT"));
        DATA.add(Triplet.with("name", "FrontReport", "REPORTSOURCE_NAME_DELIVERY_DISHES_REPORT"));
        // The field switches to "categoryName" here, matching the FrontReport entry registered
        // under that field in CUSTOM_LOCALIZABLE_FIELD_MAP.
        DATA.add(Triplet.with("categoryName", "FrontReport", "REPORTCATEGORY_NAME_RESCUE"));
        DATA.add(Triplet.with("categoryName", "FrontReport", "REPORTCATEGORY_NAME_DISH_SALE"));
        DATA.add(Triplet.with("categoryName", "FrontReport", "REPORTCATEGORY_NAME_SPECIAL"));
        DATA.add(Triplet.with("categoryName", "FrontReport", "REPORTCATEGORY_NAME_CASH_REGISTER"));
        DATA.add(Triplet.with("categoryName", "FrontReport", "REPORTCATEGORY_NAME_PLASTEK"));

        // Group
        DATA.add(Triplet.with("name", "Group", "DbSetup_MainGroup"));

        // JurPerson
        DATA.add(Triplet.with("name", "JurPerson", "DbSetup_LegalName"));

        // MeasureUnit
        DATA.add(Triplet.with("name", "MeasureUnit", "DbSetup_measureUnitPieces_short"));
        // These keys end in "_short" but are stored under the "name" field. The suffix belongs to
        // the key string and is not derived from the field.
        DATA.add(Triplet.with("name", "MeasureUnit", "DbSetup_measureUnitLt_short"));
        DATA.add(Triplet.with("name", "MeasureUnit", "DbSetup_measureUnitKg_short"));
        DATA.add(Triplet.with("name", "MeasureUnit", "DbSetup_measureUnitPortion_short"));

        // fullName keys are listed Kg, Lt, Pieces, Portion, while the name keys above run Pieces,
        // Lt, Kg, Portion. Each fullName key lines up with its name key by the shared unit word,
        // not by position in the list.
        DATA.add(Triplet.with("fullName", "MeasureUnit", "DbSetup_measureUnitKg_full"));
        DATA.add(Triplet.with("fullName", "MeasureUnit", "DbSetup_measureUnitLt_full"));
        DATA.add(Triplet.with("fullName", "MeasureUnit", "DbSetup_measureUnitPieces_full"));
        DATA.add(Triplet.with("fullName", "MeasureUnit", "DbSetup_measureUnitPortion_full"));

        // MissPenalty
        DATA.add(Triplet.with("name", "MissPenalty", "DbSetup_penalty_miss"));

        // OlapReportSetting
        DATA.add(Triplet.with("name", "OlapReportSetting", "OlapReportSettings_TerminalDishSales"));
        // OlapReportSetting has twenty-four name keys in two runs of twelve, separated by a blank
        // line; both runs use the "name" field.
        DATA.add(Triplet.with("name", "OlapReportSetting", "OlapReportSettings_HourRevenue"));
        DATA.add(Triplet.with("name", "OlapReportSetting", "OlapReportSettings_DishCategories"));
        DATA.add(Triplet.with("name", "OlapReportSetting", "OlapReportSettings_DailyTerminalSales"));
        DATA.add(Triplet.with("name", "OlapReportSetting", "OlapReportSettings_DailyRevenue"));
        DATA.add(Triplet.with("name", "OlapReportSetting", "OlapReportSettings_WaitersRevenue"));
        DATA.add(Triplet.with("name", "OlapReportSetting", "OlapReportSettings_PaymentTypes"));
        DATA.add(Triplet.with("name", "OlapReportSetting", "OlapReportSettings_DepartmentsPnL"));
        DATA.add(Triplet.with("name", "OlapReportSetting", "OlapReportSettings_StoresPnL"));
        DATA.add(Triplet.with("name", "OlapReportSetting", "OlapReportSettings_ChargedBonuses"));
        DATA.add(Triplet.with("name", "OlapReportSetting", "OlapReportSettings_CashFlowReport"));
        DATA.add(Triplet.with("name", "OlapReportSetting", "OlapReportSettings_CashFlowReportByDepartments"));

        // The second run continues with a lowercase word after the OlapReportSettings_ prefix.
        // Keys are compared exactly, so the case must stay as written.
        DATA.add(Triplet.with("name", "OlapReportSetting", "OlapReportSettings_deliveriesCommon"));
        DATA.add(Triplet.with("name", "OlapReportSetting", "OlapReportSettings_deliveriesByDepartments"));
        DATA.add(Triplet.with("name", "OlapReportSetting", "OlapReportSettings_deliveriesByCouriers"));
        DATA.add(Triplet.with("name", "OlapReportSetting", "OlapReportSettings_deliveriesByMarketingSource"));
        DATA.add(Triplet.with("name", "OlapReportSetting", "OlapReportSettings_customersByMarketingSource"));
        DATA.add(Triplet.with("name", "OlapReportSetting", "OlapReportSettings_deliveriesByExternalSources"));
        DATA.add(Triplet.with("name", "OlapReportSetting", "OlapReportSettings_deliveriesByHours"));
        DATA.add(Triplet.with("name", "OlapReportSetting", "OlapReportSettings_deliveriesByStreets"));
        DATA.add(Triplet.with("name", "OlapReportSetting", "OlapReportSettings_deliveriesByDishes"));
        DATA.add(Triplet.with("name", "OlapReportSetting", "OlapReportSettings_deliveriesByCancelCauses"));
        DATA.add(Triplet.with("name", "OlapReportSetting", "OlapReportSettings_deliveriesByCustomers"));
        DATA.add(Triplet.with("name", "OlapReportSetting", "OlapReportSettings_deliveriesByOperators"));

        // PenaltyOrBonusType
        DATA.add(Triplet.with("name", "PenaltyOrBonusType", "DBSetup_penalty_inventoryShortage"));
        // Nine name keys mixing "DBSetup_" and "DbSetup_" prefixes. The notation group further
        // down repeats them in the same order with "_short" appended and keeps each prefix's case.
        // There are no "comment" triplets for this type, although the multimap lists it under
        // comment.
        DATA.add(Triplet.with("name", "PenaltyOrBonusType", "DbSetup_bonus_very_good_work"));
        DATA.add(Triplet.with("name", "PenaltyOrBonusType", "DbSetup_bonus_awesome_work"));
        DATA.add(Triplet.with("name", "PenaltyOrBonusType", "DbSetup_penalty_hard_warning"));
        DATA.add(Triplet.with("name", "PenaltyOrBonusType", "DbSetup_bonus_good_work"));
        DATA.add(Triplet.with("name", "PenaltyOrBonusType", "DbSetup_penalty_work_ignoring"));
        DATA.add(Triplet.with("name", "PenaltyOrBonusType", "DBSetup_penalty_deletionOfPrintedItems"));
        DATA.add(Triplet.with("name", "PenaltyOrBonusType", "DbSetup_penalty_warning"));
        DATA.add(Triplet.with("name", "PenaltyOrBonusType", "DbSetup_penalty_discipline_fail"));

        // ProductTypeForCooking
        DATA.add(Triplet.with("name", "ProductTypeForCooking", "DbSetup_product_TypeForCooking_meet"));
        // The key text, including "meet", must be kept exactly as written.
        DATA.add(Triplet.with("name", "ProductTypeForCooking", "DbSetup_product_TypeForCooking_milk"));
        DATA.add(Triplet.with("name", "ProductTypeForCooking", "DbSetup_product_TypeForCooking_plants"));
        DATA.add(Triplet.with("name", "ProductTypeForCooking", "DbSetup_product_TypeForCooking_fish"));

        // RemovalType
        DATA.add(Triplet.with("name", "RemovalType", "DbSetup_removalTypeWithWriteoff"));
        DATA.add(Triplet.with("name", "RemovalType", "DbSetup_removalTypeNoWriteoff"));

        // RestaurantSection
        DATA.add(Triplet.with("name", "RestaurantSection", "DbSetup_RestaurantSection_Hall"));
        DATA.add(Triplet.with("name", "RestaurantSection", "DbSetup_RestaurantSection_Kitchen"));
        DATA.add(Triplet.with("name", "RestaurantSection", "DbSetup_RestaurantSection_Bar"));

        // Role
        DATA.add(Triplet.with("name", "Role", "DbSetup_Role_WR1"));
        // Eleven role keys. The last one uses "DBSetup_role_" with different case from the
        // "DbSetup_Role_" codes before it, so the two forms cannot be matched by one
        // case-sensitive prefix.
        DATA.add(Triplet.with("name", "Role", "DbSetup_Role_CS1"));
        DATA.add(Triplet.with("name", "Role", "DbSetup_Role_FFC"));
        DATA.add(Triplet.with("name", "Role", "DbSetup_Role_BR1"));
        DATA.add(Triplet.with("name", "Role", "DbSetup_Role_MN1"));
        DATA.add(Triplet.with("name", "Role", "DbSetup_Role_MN0"));
        DATA.add(Triplet.with("name", "Role", "DbSetup_Role_SG1"));
        DATA.add(Triplet.with("name", "Role", "DbSetup_Role_DW1"));
        DATA.add(Triplet.with("name", "Role", "DbSetup_Role_CO1"));
        DATA.add(Triplet.with("name", "Role", "DbSetup_Role_BL1"));
        DATA.add(Triplet.with("name", "Role", "DBSetup_role_admin"));

        // ScheduleType
        DATA.add(Triplet.with("name", "ScheduleType", "DbSetup_schedule_type_day"));
        // The four schedule keys get "notation" counterparts further down with "_short" appended,
        // in the same order: day, morning, 24, night.
        DATA.add(Triplet.with("name", "ScheduleType", "DbSetup_schedule_type_morning"));
        DATA.add(Triplet.with("name", "ScheduleType", "DbSetup_schedule_type_24"));
        DATA.add(Triplet.with("name", "ScheduleType", "DbSetup_schedule_type_night"));

        // Store
        DATA.add(Triplet.with("name", "Store", "DbSetup_mainStore"));

        // StoreSummaryReportSettings
        DATA.add(Triplet.with("name", "StoreSummaryReportSettings", "StoreSummaryReport_IncomingInvoices"));
        // Second StoreSummaryReportSettings group, with the "name" field this time. Each key
        // equals a comment key from the first group minus its "_description" suffix.
        DATA.add(Triplet.with("name", "StoreSummaryReportSettings", "StoreSummaryReport_DishesExpenses"));
        DATA.add(Triplet.with("name", "StoreSummaryReportSettings", "StoreSummaryReport_InventoryCorrections"));
        DATA.add(Triplet.with("name", "StoreSummaryReportSettings", "StoreSummaryReport_IncomingInvoicesBySupplier"));
        DATA.add(Triplet.with("name", "StoreSummaryReportSettings", "StoreSummaryReport_IncomingInvoicesByCategory"));
        DATA.add(Triplet.with("name", "StoreSummaryReportSettings", "StoreSummaryReport_IncomingInvoicesByProduct"));
        DATA.add(Triplet.with("name", "StoreSummaryReportSettings", "StoreSummaryReport_DishGroupExpenses"));
        DATA.add(Triplet.with("name", "StoreSummaryReportSettings", "StoreSummaryReport_GoodExpenses"));
        DATA.add(Triplet.with("name", "StoreSummaryReportSettings", "StoreSummaryReport_ProductionDishes"));
        DATA.add(Triplet.with("name", "StoreSummaryReportSettings", "StoreSummaryReport_InventoryCorrectionsByGroup"));
        DATA.add(Triplet.with("name", "StoreSummaryReportSettings", "StoreSummaryReport_IncomingInvoicesByGroup"));
        DATA.add(Triplet.with("name", "StoreSummaryReportSettings", "StoreSummaryReport_GoodsGroupExpenses"));
        DATA.add(Triplet.with("name", "StoreSummaryReportSettings", "StoreSummaryReport_InventoryCorrectionsByCategory"));
        DATA.add(Triplet.with("name", "StoreSummaryReportSettings", "StoreSummaryReport_DailyGoodExpenses"));
        DATA.add(Triplet.with("name", "StoreSummaryReportSettings", "StoreSummaryReport_DishCategoryExpenses"));
        DATA.add(Triplet.with("name", "StoreSummaryReportSettings", "StoreSummaryReport_IncomingInvoicesByProductAndSupplier"));
        DATA.add(Triplet.with("name", "StoreSummaryReportSettings", "StoreSummaryReport_GoodsCategoryExpenses"));
        DATA.add(Triplet.with("name", "StoreSummaryReportSettings", "StoreSummaryReport_ProductionProductExpenses"));

        // DiscountCardType
        DATA.add(Triplet.with("shortName", "DiscountCardType", "DbSetup_Discount_type_iikoNet_shortName"));

        // AttendanceType
        DATA.add(Triplet.with("notation", "AttendanceType", "DbSetup_attendance_type_night_short"));
        // The notation keys mirror the AttendanceType name keys one for one, with "_short"
        // appended at the end.
        DATA.add(Triplet.with("notation", "AttendanceType", "DbSetup_attendance_type_ill_short"));
        DATA.add(Triplet.with("notation", "AttendanceType", "DbSetup_attendance_type_away_short"));
        DATA.add(Triplet.with("notation", "AttendanceType", "DbSetup_attendance_type_otpusk_short"));
        DATA.add(Triplet.with("notation", "AttendanceType", "DbSetup_attendance_type_work_short"));
        DATA.add(Triplet.with("notation", "AttendanceType", "DbSetup_attendance_type_weekend_short"));

        // MissPenalty
        DATA.add(Triplet.with("notation", "MissPenalty", "DbSetup_penalty_miss_short"));

        // PenaltyOrBonusType
        DATA.add(Triplet.with("notation", "PenaltyOrBonusType", "DBSetup_penalty_inventoryShortage_short"));
        // Same nine keys and order as the PenaltyOrBonusType name group, each with "_short" at the
        // end; the mixed DBSetup_ and DbSetup_ prefixes carry over unchanged.
        DATA.add(Triplet.with("notation", "PenaltyOrBonusType", "DbSetup_bonus_very_good_work_short"));
        DATA.add(Triplet.with("notation", "PenaltyOrBonusType", "DbSetup_bonus_awesome_work_short"));
        DATA.add(Triplet.with("notation", "PenaltyOrBonusType", "DbSetup_penalty_hard_warning_short"));
        DATA.add(Triplet.with("notation", "PenaltyOrBonusType", "DbSetup_bonus_good_work_short"));
        DATA.add(Triplet.with("notation", "PenaltyOrBonusType", "DbSetup_penalty_work_ignoring_short"));
        DATA.add(Triplet.with("notation", "PenaltyOrBonusType", "DBSetup_penalty_deletionOfPrintedItems_short"));
        DATA.add(Triplet.with("notation", "PenaltyOrBonusType", "DbSetup_penalty_warning_short"));
        DATA.add(Triplet.with("notation", "PenaltyOrBonusType", "DbSetup_penalty_discipline_fail_short"));

        // ScheduleType
        DATA.add(Triplet.with("notation", "ScheduleType", "DbSetup_schedule_type_day_short"));
        // Mirrors the four ScheduleType name keys with "_short" appended, in the same order.
        DATA.add(Triplet.with("notation", "ScheduleType", "DbSetup_schedule_type_morning_short"));
        DATA.add(Triplet.with("notation", "ScheduleType", "DbSetup_schedule_type_24_short"));
        DATA.add(Triplet.with("notation", "ScheduleType", "DbSetup_schedule_type_night_short"));

        // BudgetPlanItemAccount
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "ProfitAndLossReport_net_income"));
        // These eight ProfitAndLossReport_ keys have no Account counterparts, so
        // BudgetPlanItemAccount ends up with forty-nine name triplets against Account's forty-one.
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "ProfitAndLossReport_ordinary_profit"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "ProfitAndLossReport_income"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "ProfitAndLossReport_cost_of_goods_sold"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "ProfitAndLossReport_expenses"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "ProfitAndLossReport_other_income"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "ProfitAndLossReport_other_expenses"));
        DATA.add(Triplet.with("name", "BudgetPlanItemAccount", "ProfitAndLossReport_gross_profit"));

        // AccountingCategory
        DATA.add(Triplet.with("name", "AccountingCategory", "DBSetup_accounting_category_goods"));

        // Conception
        DATA.add(Triplet.with("name", "Conception", "NO_CONCEPTION"));

        // PayInOutType
        DATA.add(Triplet.with("name", "PayInOutType", "DbSetup_PayInOutType_employeePayIn"));
        // Four PayInOutType keys, all under "name".
        DATA.add(Triplet.with("name", "PayInOutType", "DbSetup_PayInOutType_employeePayOut"));
        DATA.add(Triplet.with("name", "PayInOutType", "DbSetup_PayInOutType_suppliersAdvancePayment"));
        DATA.add(Triplet.with("name", "PayInOutType", "DbSetup_PayInOutType_moneyGivenOnAccount"));

        // PaymentSystem
        DATA.add(Triplet.with("friendlyName", "PaymentSystem", "DbSetup_jettonPaymentSystem"));
        // PaymentSystem stores the same two keys twice, once under "friendlyName" and once under
        // "name". The triplets differ only in value0, so both pairs stay in DATA as separate
        // entries.
        DATA.add(Triplet.with("friendlyName", "PaymentSystem", "DbSetup_plastekPaymentSystem"));
        // The "name" copies of the two keys above, in the same order: jetton first, then plastek.
        DATA.add(Triplet.with("name", "PaymentSystem", "DbSetup_jettonPaymentSystem"));
        DATA.add(Triplet.with("name", "PaymentSystem", "DbSetup_plastekPaymentSystem"));

        // OrderType
        DATA.add(Triplet.with("name", "OrderType", "ORDERSERVICETYPE_NAME_COMMON"));
        // Three OrderType keys with the ORDERSERVICETYPE_NAME_ prefix, all stored under "name".
        DATA.add(Triplet.with("name", "OrderType", "ORDERSERVICETYPE_NAME_DELIVERY_BY_COURIER"));
        DATA.add(Triplet.with("name", "OrderType", "ORDERSERVICETYPE_NAME_DELIVERY_PICKUP"));

        // FrontReport
        DATA.add(Triplet.with("name", "FrontReport", "REPORTTYPE_NAME_REGULAR"));
        // Second run of FrontReport "name" keys. It mixes REPORTTYPE_NAME_ and REPORTSOURCE_NAME_
        // prefixes, and REPORTTYPE_NAME_X_REPORT here is a different key from
        // REPORTSOURCE_NAME_X_REPORT in the first run.
        DATA.add(Triplet.with("name", "FrontReport", "REPORTTYPE_NAME_X_REPORT"));
        DATA.add(Triplet.with("name", "FrontReport", "REPORTTYPE_NAME_CAFE_SESSION_FULL_REPORT"));
        DATA.add(Triplet.with("name", "FrontReport", "REPORTSOURCE_NAME_CUSTOM_TEMPLATE_REPORT"));
        DATA.add(Triplet.with("name", "FrontReport", "REPORTSOURCE_NAME_SALES_BY_TYPE_WITH_TAX_SERVER_REPORT"));
        DATA.add(Triplet.with("name", "FrontReport", "REPORTSOURCE_NAME_SERVER_HOURLY_REPORT"));
        DATA.add(Triplet.with("name", "FrontReport", "REPORTSOURCE_NAME_SALES_BY_WAITER_SERVER_REPORT"));
        DATA.add(Triplet.with("name", "FrontReport", "REPORTSOURCE_NAME_ORDERS_SUMMARY_REPORT"));
        DATA.add(Triplet.with("name", "FrontReport", "REPORTSOURCE_NAME_SALES_BY_PAYMENT_TYPE_SERVER_REPORT"));
        DATA.add(Triplet.with("name", "FrontReport", "REPORTSOURCE_NAME_DISH_EXPENSE_SERVER_REPORT"));
        DATA.add(Triplet.with("name", "FrontReport", "REPORTSOURCE_NAME_SERVER_SALES_REPORT"));
        DATA.add(Triplet.with("name", "FrontReport", "REPORTSOURCE_NAME_SERVER_WRITEOFF_REPORT"));

        // SchedulePenalty
        DATA.add(Triplet.with("name", "SchedulePenalty", "DbSetup_penalty_schedule_late_15"));
        // The six SchedulePenalty names are not sorted: late_15, early_5, early_15, late_5,
        // early_30, late_30. The comment and notation groups below use the same sequence.
        DATA.add(Triplet.with("name", "SchedulePenalty", "DbSetup_penalty_schedule_early_5"));
        DATA.add(Triplet.with("name", "SchedulePenalty", "DbSetup_penalty_schedule_early_15"));
        DATA.add(Triplet.with("name", "SchedulePenalty", "DbSetup_penalty_schedule_late_5"));
        DATA.add(Triplet.with("name", "SchedulePenalty", "DbSetup_penalty_schedule_early_30"));
        DATA.add(Triplet.with("name", "SchedulePenalty", "DbSetup_penalty_schedule_late_30"));

        // A comment key puts "_comment" before the trailing number instead of at the end, e.g.
        // DbSetup_penalty_schedule_late_15 becomes DbSetup_penalty_schedule_late_comment_15.
        DATA.add(Triplet.with("comment", "SchedulePenalty", "DbSetup_penalty_schedule_late_comment_15"));
        DATA.add(Triplet.with("comment", "SchedulePenalty", "DbSetup_penalty_schedule_early_comment_5"));
        DATA.add(Triplet.with("comment", "SchedulePenalty", "DbSetup_penalty_schedule_early_comment_15"));
        DATA.add(Triplet.with("comment", "SchedulePenalty", "DbSetup_penalty_schedule_late_comment_5"));
        DATA.add(Triplet.with("comment", "SchedulePenalty", "DbSetup_penalty_schedule_early_comment_30"));
        DATA.add(Triplet.with("comment", "SchedulePenalty", "DbSetup_penalty_schedule_late_comment_30"));

        // Notation keys here insert "_short" before the number, e.g.
        // DbSetup_penalty_schedule_late_short_15. Elsewhere in DATA "_short" is appended at the
        // very end, so the form depends on the type.
        DATA.add(Triplet.with("notation", "SchedulePenalty", "DbSetup_penalty_schedule_late_short_15"));
        DATA.add(Triplet.with("notation", "SchedulePenalty", "DbSetup_penalty_schedule_early_short_5"));
        // This triplet is the notation entry for "early_15".
        DATA.add(Triplet.with("notation", "SchedulePenalty", "DbSetup_penalty_schedule_early_short_15"));
        // The order of the notation keys follows the order of the "name" keys above.
        DATA.add(Triplet.with("notation", "SchedulePenalty", "DbSetup_penalty_schedule_late_short_5"));
        DATA.add(Triplet.with("notation", "SchedulePenalty", "DbSetup_penalty_schedule_early_short_30"));
        // Last triplet added. Once the static block ends, DATA and CUSTOM_LOCALIZABLE_FIELD_MAP
        // hold their full contents, and nothing else in the class adds to them.
        DATA.add(Triplet.with("notation", "SchedulePenalty", "DbSetup_penalty_schedule_late_short_30"));
    }
}
