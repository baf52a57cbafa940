/*
 * Gives each predefined entity a fixed id by hashing a seed string into a name-based Guid when the
 * enum is initialised, so the same seed yields the same id on every run. Most constants pass only
 * the seed and leave the system name and class name null. The three-argument form adds a login
 * name, a fiscal category code or a class name. Callers read the id, and the other two values
 * where present, through the getters. The constant's own name plays no part in the id, so renaming
 * a constant keeps its id while editing a seed changes it.
 */
package resto.db;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fixed ids of the predefined entities. Each id is the name-based {@link Guid} of a fixed seed, so
 * it never changes. Where other scripts build the same entity's id themselves, the seed is theirs
 * (e.g. cash flow categories are named after their resource ids, the cash payment type is
 * {@code Guid.named("cashPaymentType")}).
 */
public enum PredefinedGuids {
    /**
     * Other scripts pass this same text to Guid.named for the cash payment type, so both arrive at
     * one id; changing one side alone would split them.
     */
    PAYMENT_TYPE_CASH("cashPaymentType"),
    PAYMENT_TYPE_INCOMING_RETURNED_INVOICE("PaymentType_incomingReturnedInvoice"),
    PAYMENT_TYPE_PLAZIUS_BONUS("PaymentType_bonusProgramBonus"),
    PAYMENT_TYPE_PLAZIUS_MOBILE("PaymentType_bonusProgramMobile"),

    PAYMENT_SYSTEM_IIKO_NET("paymentSystem_loyaltyNetworkPaymentSystem"),
    /**
     * Unlike the other payment system constant, this one carries a system name, and still no class
     * name.
     */
    PAYMENT_SYSTEM_IIKO_CARD_51("paymentSystem_loyaltyCard51PaymentSystem", "loyaltyCard51", null),
    /** The settings the loyalty network payment system was created with (seed shared with the v2_0 scripts). */
    IIKO_NET_SETTINGS("settings_iikoNetPaymentSystem"),
    IIKOCARD51_SETTINGS("LoyaltyCard51Settings"),

    PAYMENT_METHOD_CASH("PaymentMethod_cash"),
    PAYMENT_METHOD_NONCASH("PaymentMethod_nonCash"),
    PAYMENT_METHOD_PREPAY("PaymentMethod_prepay"),
    PAYMENT_METHOD_POSTPAY("PaymentMethod_postpay"),
    PAYMENT_METHOD_CONSIDERATION("PaymentMethod_consideration"),

    DISCOUNT_CARD_TYPE_IIKO_NET("DiscountCardType_loyaltyNetwork"),
    DISCOUNT_CARD_TYPE_IIKO_CARD5("DiscountCardType_loyaltyCard5"),

    DISCOUNT_SERVICE_GROUP_GUID("ServiceFee_DiscountServiceGroup"),
    PRODUCT_ROUNDING_DOWN_GUID("Product_RoundingDown"),
    PRODUCT_ROUNDING_PRICE_PER_UNIT_GUID("Product_RoundingPricePerUnit"),
    DISCOUNT_TYPE_ROUNDING_DOWN_GUID("DiscountType_RoundingDown"),
    DISCOUNT_TYPE_ROUNDING_PRICE_PER_UNIT_GUID("DiscountType_RoundingPricePerUnit"),
    DISCOUNT_TYPE_CORRECTION_DOWN_GUID("DiscountType_CorrectionDown"),
    DISCOUNT_TYPE_CORRECTION_UP_GUID("DiscountType_CorrectionUp"),
    SERVICE_FEE_ROUNDING_DOWN_GUID("ServiceFee_RoundingDown"),
    SERVICE_FEE_ROUNDING_PRICE_PER_UNIT_GUID("ServiceFee_RoundingPricePerUnit"),

    PRODUCT_GROUP_PLAZIUS("ProductGroup_bonusProgram"),
    PRODUCT_PLAZIUS_ACTIVATION("Product_bonusProgramActivation"),
    PRODUCT_PLAZIUS_REPLENISH("Product_bonusProgramReplenish"),

    /** Payment item categories; the system name is the category's code in fiscal documents. */
    PRODUCT_ITEM_CATEGORY_GOODS("ProductItemCategory_goods", "1", null),
    /**
     * Example: PRODUCT_ITEM_CATEGORY_WORK below gets the id
     * Guid.named("ProductItemCategory_work"), getSystemName() "3" and getDataClassName() null. The
     * codes run from "1" to "13" in declaration order and are returned as strings, not numbers.
     */
    PRODUCT_ITEM_CATEGORY_EXCISE_GOODS("ProductItemCategory_exciseGoods", "2", null),
    PRODUCT_ITEM_CATEGORY_WORK("ProductItemCategory_work", "3", null),
    PRODUCT_ITEM_CATEGORY_SERVICE("ProductItemCategory_service", "4", null),
    PRODUCT_ITEM_CATEGORY_GAMBLING_BET("ProductItemCategory_gamblingBet", "5", null),
    PRODUCT_ITEM_CATEGORY_GAMBLE_WIN("ProductItemCategory_gambleWin", "6", null),
    PRODUCT_ITEM_CATEGORY_LOTTERY_BET("ProductItemCategory_lotteryBet", "7", null),
    PRODUCT_ITEM_CATEGORY_LOTTERY_WIN("ProductItemCategory_lotteryWin", "8", null),
    PRODUCT_ITEM_CATEGORY_RID("ProductItemCategory_rid", "9", null),
    PRODUCT_ITEM_CATEGORY_PAYMENT("ProductItemCategory_payment", "10", null),
    PRODUCT_ITEM_CATEGORY_AGENT_FEE("ProductItemCategory_agentFee", "11", null),
    PRODUCT_ITEM_CATEGORY_COMBINED("ProductItemCategory_combined", "12", null),
    PRODUCT_ITEM_CATEGORY_OTHER("ProductItemCategory_other", "13", null),

    ACCOUNTING_CATEGORY_GOODS("accounting_category_goods"),
    CASHFLOW_CATEGORY_GAIN_GUID("CashFlowCategory_Gain"),
    CASHFLOW_CATEGORY_PREPAY_GUID("CashFlowCategory_Prepay"),

    ALLERGEN_GROUP_1_CELERY("AllergenGroup_1_Celery"),
    ALLERGEN_GROUP_2_CEREALS("AllergenGroup_2_Cereals"),
    ALLERGEN_GROUP_3_CRUSTACEANS("AllergenGroup_3_Crustaceans"),
    ALLERGEN_GROUP_4_EGGS("AllergenGroup_4_Eggs"),
    ALLERGEN_GROUP_5_FISH("AllergenGroup_5_Fish"),
    ALLERGEN_GROUP_6_LUPIN("AllergenGroup_6_Lupin"),
    ALLERGEN_GROUP_7_MILK("AllergenGroup_7_Milk"),
    ALLERGEN_GROUP_8_MOLLUSCS("AllergenGroup_8_Molluscs"),
    ALLERGEN_GROUP_9_MUSTARD("AllergenGroup_9_Mustard"),
    ALLERGEN_GROUP_10_TREENUTS("AllergenGroup_10_TreeNuts"),
    ALLERGEN_GROUP_11_PEANUTS("AllergenGroup_11_Peanuts"),
    ALLERGEN_GROUP_12_SESAMESEEDS("AllergenGroup_12_SesameSeeds"),
    ALLERGEN_GROUP_13_SOYBEANS("AllergenGroup_13_Soybeans"),
    ALLERGEN_GROUP_14_SULPHURDIOXIDEANDSULPHITES("AllergenGroup_14_SulphurDioxideAndSulphites"),

    OUTER_ECONOMIC_ACTIVITY_CODE_2402_10_000_0("OuterEconomicActivityNomenclatureCode_2402_10_000_0"),
    OUTER_ECONOMIC_ACTIVITY_CODE_2402_20_100_0("OuterEconomicActivityNomenclatureCode_2402_20_100_0"),
    OUTER_ECONOMIC_ACTIVITY_CODE_2402_20_900_0("OuterEconomicActivityNomenclatureCode_2402_20_900_0"),
    OUTER_ECONOMIC_ACTIVITY_CODE_2402_90_000_0("OuterEconomicActivityNomenclatureCode_2402_90_000_0"),

    EDI_SYSTEM_INTERNAL_GUID("EdiSystem_internal"),
    EDI_SYSTEM_KONTUR_GUID("EdiSystem_externalProvider"),
    EDI_SYSTEM_EXTERNAL_API_GUID("EdiSystem_externalApi"),
    EDI_SYSTEM_UNSPECIFIED_API_GUID("EdiSystem_unspecifiedApi"),

    DELIVERY_CANCEL_CAUSE_DEFAULT("DeliveryCancelCause"),
    DELIVERY_CANCEL_CAUSE_MOVE("move_to_new_delivery_terminal"),
    DELIVERY_CANCEL_CAUSE_ES_DELETED("es_deleted_delivery_cancel_cause"),

    /** Service users; the system name is the login name. */
    USER_IIKO("user_system", "system", null),
    /**
     * The login names are kept apart from the seeds, so changing a login name here does not change
     * the user's id.
     */
    USER_DELIVERY("user_delivery", "delivery", null),
    USER_API_IMPORT("user_apiImport", "apiImport", null),
    USER_TRANSPORT("user_transport", "transport", null),
    USER_IIKOMINI("user_mini", "mini", null),
    USER_PLUGIN_DEFAULT("user_pluginDefault", "pluginDefault", null),

    /** Singletons, named after their class. */
    CHAIN_CONNECTION_SETTINGS("ChainConnectionSettings", null, "ChainConnectionSettings"),
    /**
     * This constant and the ones after it use the one-argument constructor, so getDataClassName
     * returns null for them even though their seed is their class name.
     */
    DELIVERY_APPEARANCE_SETTINGS("DeliveryAppearanceSettings"),
    SERVER_UPGRADE_SETTINGS("ServerUpgradeSettings"),
    SERVER_UPGRADE_STATE("ServerUpgradeState"),
    UOC_REPLICATION_STATE("UocReplicationState");

    @NotNull
    private final Guid id;
    @Nullable
    private final String systemName;
    @Nullable
    private final String dataClassName;

    /**
     * Delegates with null system and class names; every constant declared with a seed alone goes
     * through here.
     */
    PredefinedGuids(@NotNull String seed) {
        this(seed, null, null);
    }

    PredefinedGuids(@NotNull String seed, @Nullable String systemName, @Nullable String dataClassName) {
        // Guid.named hashes the seed's UTF-8 bytes into a name-based UUID, so the id depends only
        // on the seed text; two constants given the same seed would share an id.
        this.id = Guid.named(seed);
        this.systemName = systemName;
        this.dataClassName = dataClassName;
    }

    @NotNull
    public Guid getId() {
        // Returns the Guid computed once when the constant was created, so every call yields an
        // equal value.
        return id;
    }

    /** The entity's fixed name or code (login name of a service user, code of a category), where it has one. */
    @Nullable
    public String getSystemName() {
        // Non-null only for one payment system constant, the thirteen item categories and the six
        // service users; every other constant returns null.
        return systemName;
    }

    /** The entity's class name, for singletons looked up by class. */
    @Nullable
    public String getDataClassName() {
        // Among the constants declared here, only CHAIN_CONNECTION_SETTINGS has a non-null class
        // name.
        return dataClassName;
    }
}
