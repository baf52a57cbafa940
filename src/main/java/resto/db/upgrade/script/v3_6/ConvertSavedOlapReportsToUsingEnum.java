/*
 * Rewrites the filters of each saved OlapReportSetting entity so that filter values stored as
 * localized display text become enum constant names or LocalizedMessage resource keys.
 * runUpgradeScript first builds two lookup tables: strategy id to target class name, and target
 * class name to a text-to-constant map merged over the languages from getLanguages. It then walks
 * each entity's filters map and passes each value of a listed filter to convertFilterValue. That
 * method edits the XMLValue in place and reports whether it changed anything, and the entity is
 * saved only when something did. Values whose class name is no longer java.lang.String are
 * skipped, so running the script again makes no further edits.
 */
package resto.db.upgrade.script.v3_6;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.localization.LocalizationUtil;
import resto.localization.RestoMessageSourceAccessor;

/**
 * Перевод значений фильтров сохранённых OLAP-отчётов с локализованных строк на константы enum'ов.
 * Локализованный текст ищется по всем языкам из {@link #getLanguages()}.
 */
public class ConvertSavedOlapReportsToUsingEnum extends UpgradeScript {

    /**
     * Class name written into converted values whose target is a resource key rather than an enum.
     * The same text is used as a key in buildFilterValueReplacementsMap and as the
     * "TransactionType.Code" target in buildFilterValueClassNamesMap, so all three must stay equal
     * for the resId branch in convertFilterValue to be taken.
     */
    public static final String LOCALIZED_MESSAGE_CLASS_NAME = "LocalizedMessage";

    /**
     * Strategy id to target class name, filled from buildFilterValueClassNamesMap at the start of
     * runUpgradeScript. convertFilterValue reads it, so it must not be called before the two
     * fields are set.
     */
    private Map<String, String> filterValueClassNames;
    /**
     * Target class name to (localized text to constant name), merged over all languages. It is
     * filled once per run, before any entity is loaded, because building it switches the message
     * source locale for each language.
     */
    private Map<String, Map<String, String>> filterValueReplacements;

    /**
     * Both tables are built before the loop, which then handles each entity on its own; modified
     * starts false for each entity, so one changed entity does not cause others to be saved.
     */
    @Override
    public void runUpgradeScript() throws Exception {
        filterValueClassNames = buildFilterValueClassNamesMap();
        filterValueReplacements = buildFilterValueReplacementsMultiLanguageMap();

        for (final XMLEntity entity : getXmlDao().loadAll("OlapReportSetting")) {
            boolean modified = false;
            // The name is used only in the debug message below and may be null when the entity has
            // no name.
            String reportName = getOlapReportSettingName(entity);
            if (log().isDebugEnabled()) {
                log().debug(String.format("Processing olap preset OlapReportSetting[%s]0,r%s \"%s\"...",
                        entity.getId(), entity.getRevision(), reportName));
            }

            // Entities without a filters property have nothing to convert and are never saved.
            XMLValue filterProperty = entity.tryGetProperty("filters");
            if (filterProperty == null) continue;

            // Keys are filter strategy ids; values are criteria objects whose concrete class name
            // decides where the filter values sit.
            Map<XMLValue, XMLValue> filtersMap = filterProperty.getMapValue();

            for (Map.Entry<XMLValue, XMLValue> filterEntry : filtersMap.entrySet()) {
                // The strategy id picks the target class, e.g. "Delivery.IsDelivery" maps to
                // "DeliveryFlag" and "Banquet" to "OlapBoolean".
                String strategyId = filterEntry.getKey().getStringValue();

                // Only strategy ids listed in buildFilterValueClassNamesMap are touched; every
                // other filter keeps its stored values.
                if(!filterValueClassNames.containsKey(strategyId)) {
                    // значения этого фильтра не конвертируются
                    continue;
                }

                // Include and exclude criteria keep a "values" collection, while single-value
                // criteria keep one "value" property; the switch reaches the value XMLValues in
                // either layout.
                String filterClassName = filterEntry.getValue().getConcreteClassName();
                switch (filterClassName) {
                    case "FilterIncludeValuesCriteria":
                    case "FilterExcludeValuesCriteria":
                        // Each element of the collection is converted in place, so the list does
                        // not need to be rebuilt or stored again.
                        List<XMLValue> values = filterEntry.getValue().getProperty("values").getCollectionValue();
                        for (XMLValue value : values) {
                            // The non-short-circuit |= calls convertFilterValue for every element
                            // even after an earlier one returned true; a plain || would leave the
                            // remaining values unconverted.
                            modified |= convertFilterValue(strategyId, value);
                        }
                        break;
                    case "FilterSingleValueCriteria":
                        XMLValue value = filterEntry.getValue().getProperty("value");
                        modified |= convertFilterValue(strategyId, value);
                        break;
                    // Any other criteria class falls here and its values are not passed to
                    // convertFilterValue.
                    default:
                        log().error.format("Unknown filter type %s of filter: %s", filterClassName, filterEntry.getValue());
                }
            }

            // Saving only on change keeps entities with nothing to convert, or already converted
            // ones, from being written again.
            if (modified) {
                // The edited map is set back on the filters property before the entity is saved.
                filterProperty.setMapValue(filtersMap);
                getXmlDao().saveOrUpdate(entity);
            }
        }
    }

    /**
     * Returns null when the "name" property is missing or holds a null value, otherwise its string
     * value.
     */
    @Nullable
    protected String getOlapReportSettingName(XMLEntity entity) {
        XMLValue value = entity.tryGetProperty("name");
        return value == null || value.isNull() ? null : value.getStringValue();
    }

    /**
     * Заменяет данные фильтра
     *
     * @param strategyId идентификатор стратегии фильтра
     * @param xmlValue данных фильтра
     * @return были ли сделаны изменения
     */
    private boolean convertFilterValue(String strategyId, XMLValue xmlValue) {
        // Never null here, because runUpgradeScript only passes strategy ids that are keys of
        // filterValueClassNames.
        final String enumClassName = filterValueClassNames.get(strategyId);
        // The value counts as unconverted only while this reads java.lang.String; any other class
        // name means an earlier run or another writer has already typed it.
        final String concreteClassName = xmlValue.getConcreteClassName("java.lang.String");

        // This check makes the script repeatable: after a conversion the class name is the enum
        // class, so a second run returns false here and the entity is not saved again.
        if (!concreteClassName.equals("java.lang.String")) {
            // здесь уже конвертнули данные ранее
            if (log().isDebugEnabled()) {
                log().debug(String.format("%s: filter value already converted to %s: %s", strategyId, concreteClassName, xmlValue));
            }
            return false;
        }

        // A null string value has no text to look up and is left as it is, with no change
        // reported.
        if (xmlValue.isNull()) {
            return false;
        }

        // isBlank covers empty text and whitespace-only text; turning these into null returns
        // true, so the entity is saved even when no real value was converted.
        if (StringUtils.isBlank(xmlValue.getText())) {
            // значения фильтров раньше могли быть такими:
            // <values>
            //   <entry class="java.lang.String"></entry>
            // </values>
            // Мы их конвертнем в null на всякий случай.
            xmlValue.makeNull();
            if (log().isDebugEnabled()) {
                log().debug(String.format("%s: blank filter value was converted to null", strategyId));
            }
            return true;
        }

        // The lookup is an exact string match on the stored text, so text with different case or
        // spacing from the message in every listed language finds nothing.
        String localizedMessage = xmlValue.getText();
        // Every target class in buildFilterValueClassNamesMap has a matching key in
        // buildFilterValueReplacementsMap, so this map is found whenever getLanguages returns at
        // least one language; overrides of either method must keep the two in step.
        Map<String, String> enumReplacementMap = filterValueReplacements.get(enumClassName);
        // For most classes the result is the enum constant name; for LocalizedMessage it is the
        // resource key that produced the text.
        String enumConstName = enumReplacementMap.get(localizedMessage); // имя константы в enum'е
        if (enumConstName != null) {
            // <entry class="DeliveryFlag">DELIVERY_ORDER</entry>
            xmlValue.setConcreteClassName(enumClassName);
            // LocalizedMessage values keep the key in a child resId element and leave the element
            // text empty, while enum values keep the constant name directly as element text.
            if (LOCALIZED_MESSAGE_CLASS_NAME.equals(enumClassName)) {
                // формат значения типа LocatizedMessage
                // <entry class="LocalizedMessage"><resId>TRANSACTIONTYPE_SHORTNAME_OPENING_BALANCE</resId></entry>
                xmlValue.setStringValue("");
                XMLValue resIdProperty = xmlValue.createProperty("resId");
                resIdProperty.setStringValue(enumConstName);
            } else {
                xmlValue.setText(enumConstName);
            }
            if (log().isDebugEnabled()) {
                log().debug(String.format("%s: filter value %s converted to %s", strategyId, localizedMessage, xmlValue));
            }
            return true;
        } else {
            log().error.format("Unknown filter value %s of filter %s", xmlValue, strategyId);
        }

        return false;
    }

    /**
     * Строит map для строковый замен olap-фильтров для всех языков
     * @return map
     */
    private Map<String, Map<String, String>> buildFilterValueReplacementsMultiLanguageMap() {
        final Map<String, Map<String, String>> filterValueReplacementsMultiLanguage = new LinkedHashMap<>();
        RestoMessageSourceAccessor messageSource = RestoServiceLocator.get(RestoMessageSourceAccessor.class);
        // The locale read here is set back as the current locale once all languages have been
        // processed.
        Locale oldLocale = messageSource.getDefaultLocale();

        // бегаем по всем языкам и заполняем Map для всех; при совпадении текстов остаётся значение более позднего языка
        for(String language : getLanguages()) {
            // The single-language table is rebuilt after each setCurrentLocale call, so that the
            // getMessage texts in it belong to the language of that pass.
            messageSource.setCurrentLocale(new Locale(language));
            Map<String, Map<String, String>> replacementsByEnumName = buildFilterValueReplacementsMap();
            for(Map.Entry<String, Map<String, String>> entry : replacementsByEnumName.entrySet()) {
                // Inner maps are created lazily per target class and then shared across languages;
                // with the 12 default languages, each class's map gathers up to 12 texts per
                // constant, fewer where languages share a text.
                Map<String, String> map = filterValueReplacementsMultiLanguage.get(entry.getKey());
                if(map == null) {
                    map = new LinkedHashMap<>();
                    filterValueReplacementsMultiLanguage.put(entry.getKey(), map);
                }
                // putAll overwrites an equal text key, so the order of getLanguages decides
                // collisions: a text present under both "ru" (first) and "en" (second) keeps the
                // constant put by "en".
                map.putAll(entry.getValue());
            }
        }

        // The locale is set back only after the whole loop finishes, so later code sees what
        // getDefaultLocale returned before the switching began.
        messageSource.setCurrentLocale(oldLocale);
        return filterValueReplacementsMultiLanguage;
    }

    /**
     * Получаем языки, для которых нужно строить maps (англ, рус и т.д.)
     * @return языки
     */
    protected String[] getLanguages() {
        // Twelve language codes, each turned into a Locale in
        // buildFilterValueReplacementsMultiLanguageMap. Their order matters because a later
        // language wins when two languages produce the same text. Subclasses can override this to
        // narrow or widen the set of texts that are recognized.
        return new String[] {"ru", "en", "bg", "cs", "de", "es", "fr", "hy", "ka", "uk", "vi", "zh"};
    }

    /**
     * Для каких фильтров надо заменить значение и на какое значение в enum'е
     * @return strategyId => enumClassName
     */
    protected Map<String, String> buildFilterValueClassNamesMap() {
        // Double-brace initialization fills an anonymous LinkedHashMap subclass. Keys are filter
        // strategy ids and values are target class names. Several ids share one class, e.g.
        // "Banquet", "DeletedWithWriteoff" and "Storned" all map to "OlapBoolean", and they then
        // share one replacement table. Lookups go by key only, so insertion order has no effect on
        // conversion.
        return new LinkedHashMap<String, String>() {{
            put("Delivery.ServiceType", "DeliveryType");
            put("Banquet", "OlapBoolean");
            put("DishType", "ProductType");
            put("DeletedWithWriteoff", "OlapBoolean");
            put("Storned", "OlapBoolean");

            put("PayTypes.Group", "PaymentGroup");
            put("PayTypes.IsPrintCheque", "FiscalOperationType");

            put("OperationType", "TransactionTypeOperation");
            put("Delivery.IsDelivery", "DeliveryFlag");
            put("Delivery.ServiceType", "DeliveryType");

            put("Account.StoreOrAccount", "AccountingTransactionAccount");
            put("Account.Type", "AccountType");
            put("Account.TypeEnum", "AccountType");
            put("Account.Group", "AccountTypeGroup");
            put("Account.GroupEnum", "AccountTypeGroup");
            put("Account.CounteragentType", "CounteragentType");
            put("Account.IsCashFlowAccount", "AccountingTransactionCashFlow");

            put("Product.Type", "ProductType");
            put("Product.AlcoholClass.Type", "AlcoholType");
            put("Contr-Product.AlcoholClass.Type", "AlcoholType");
            put("Contr-Product.Type", "ProductType");

            put("Contr-Account.Type", "AccountType");
            put("Contr-Account.Group", "AccountTypeGroup");

            put("TransactionType", "TransactionType");
            // This target is the LocalizedMessage class, so matching values are written with a
            // resId child instead of an enum constant name.
            put("TransactionType.Code", "LocalizedMessage");
            put("CashFlowCategory.Type", "CashFlowType");

            put("TransactionSide", "AccountingTransactionSide");
        }};
    }

    /**
     * Какое строковое значениям какое значение в enum'е заменить (в рамках одного языка)
     * @return enumClassName => localizedText = enumConstName
     */
    protected Map<String, Map<String, String>> buildFilterValueReplacementsMap() {
        // Called once per language from buildFilterValueReplacementsMultiLanguageMap. Each inner
        // map is keyed by the text that getMessage returns for a resource key, with the constant
        // name as value. Texts are grouped per target class, so equal words under different
        // classes never collide: the CASH entries of PaymentGroup, AccountType and TransactionType
        // live in separate inner maps. Within one class, if two keys give the same text in a
        // language, the later put keeps that text.
        return new LinkedHashMap<String, Map<String, String>>() {{
            put("DeliveryType", new LinkedHashMap<String, String>() {{
                put(LocalizationUtil.getMessage("DELIVERYTYPE_NAME_PICKUP"), "PICKUP");
                put(LocalizationUtil.getMessage("DELIVERYTYPE_NAME_COURIER"), "COURIER");
            }});
            put("OlapBoolean", new LinkedHashMap<String, String>() {{
                put(LocalizationUtil.getMessage("OLAPBOOLEAN_NAME_TRUE"), "TRUE");
                put(LocalizationUtil.getMessage("OLAPBOOLEAN_NAME_FALSE"), "FALSE");
            }});
            put("ProductType", new LinkedHashMap<String, String>() {{
                put(LocalizationUtil.getMessage("PRODUCTTYPE_NAME_GOODS"), "GOODS");
                put(LocalizationUtil.getMessage("PRODUCTTYPE_NAME_DISH"), "DISH");
                put(LocalizationUtil.getMessage("PRODUCTTYPE_NAME_PREPARED"), "PREPARED");
                put(LocalizationUtil.getMessage("PRODUCTTYPE_NAME_SERVICE"), "SERVICE");
                put(LocalizationUtil.getMessage("PRODUCTTYPE_NAME_MODIFIER"), "MODIFIER");
                put(LocalizationUtil.getMessage("PRODUCTTYPE_NAME_OUTER"), "OUTER");
                put(LocalizationUtil.getMessage("PRODUCTTYPE_NAME_PETROL"), "PETROL");
                put(LocalizationUtil.getMessage("PRODUCTTYPE_NAME_RATE"), "RATE");
            }});
            put("PaymentGroup", new LinkedHashMap<String, String>() {{
                put(LocalizationUtil.getMessage("PAYMENTGROUP_NAME_CASH"), "CASH");
                put(LocalizationUtil.getMessage("PAYMENTGROUP_NAME_CARD"), "CARD");
                put(LocalizationUtil.getMessage("PAYMENTGROUP_NAME_WRITEOFF"), "WRITEOFF");
                put(LocalizationUtil.getMessage("PAYMENTGROUP_NAME_NON_CASH"), "NON_CASH");
            }});
            put("FiscalOperationType", new LinkedHashMap<String, String>() {{
                put(LocalizationUtil.getMessage("FISCALOPERATIONTYPE_NAME_FISCAL"), "FISCAL");
                put(LocalizationUtil.getMessage("FISCALOPERATIONTYPE_NAME_NOT_FISCAL"), "NOT_FISCAL");
                put(LocalizationUtil.getMessage("FISCALOPERATIONTYPE_NAME_NO_PAYMENT"), "NO_PAYMENT");
            }});
            put("TransactionTypeOperation", new LinkedHashMap<String, String>() {{
                put(LocalizationUtil.getMessage("TRANSACTIONTYPEOPERATION_NAME_STORNED"), "STORNED");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPEOPERATION_NAME_PREPAY"), "PREPAY");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPEOPERATION_NAME_PREPAY_RETURN"), "PREPAY_RETURN");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPEOPERATION_NAME_NO_PAYMENT"), "NO_PAYMENT");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPEOPERATION_NAME_PAYMENT"), "PAYMENT");
            }});
            put("DeliveryFlag", new LinkedHashMap<String, String>() {{
                put(LocalizationUtil.getMessage("DELIVERYFLAG_NAME_DELIVERY_ORDER"), "DELIVERY_ORDER");
                put(LocalizationUtil.getMessage("DELIVERYFLAG_NAME_ORDER_WITHOUT_DELIVERY"), "ORDER_WITHOUT_DELIVERY");
            }});
            put("DeliveryType", new LinkedHashMap<String, String>() {{
                put(LocalizationUtil.getMessage("DELIVERYTYPE_NAME_PICKUP"), "PICKUP");
                put(LocalizationUtil.getMessage("DELIVERYTYPE_NAME_COURIER"), "COURIER");
            }});
            put("AccountingTransactionAccount", new LinkedHashMap<String, String>() {{
                put(LocalizationUtil.getMessage("ACCOUNTINGTRANSACTIONACCOUNT_NAME_STORE"), "STORE");
                put(LocalizationUtil.getMessage("ACCOUNTINGTRANSACTIONACCOUNT_NAME_ACCOUNT"), "ACCOUNT");
            }});
            put("AccountType", new LinkedHashMap<String, String>() {{
                put(LocalizationUtil.getMessage("ACCOUNTTYPE_NAME_CASH"), "CASH");
                put(LocalizationUtil.getMessage("ACCOUNTTYPE_NAME_ACCOUNTS_RECEIVABLE"), "ACCOUNTS_RECEIVABLE");
                put(LocalizationUtil.getMessage("ACCOUNTTYPE_NAME_DEBTS_OF_EMPLOYEES"), "DEBTS_OF_EMPLOYEES");
                put(LocalizationUtil.getMessage("ACCOUNTTYPE_NAME_CURRENT_ASSET"), "CURRENT_ASSET");
                put(LocalizationUtil.getMessage("ACCOUNTTYPE_NAME_OTHER_CURRENT_ASSET"), "OTHER_CURRENT_ASSET");
                put(LocalizationUtil.getMessage("ACCOUNTTYPE_NAME_INVENTORY_ASSETS"), "INVENTORY_ASSETS");
                put(LocalizationUtil.getMessage("ACCOUNTTYPE_NAME_EMPLOYEES_LIABILITY"), "EMPLOYEES_LIABILITY");
                put(LocalizationUtil.getMessage("ACCOUNTTYPE_NAME_ACCOUNTS_PAYABLE"), "ACCOUNTS_PAYABLE");
                put(LocalizationUtil.getMessage("ACCOUNTTYPE_NAME_CLIENTS_LIABILITY"), "CLIENTS_LIABILITY");
                put(LocalizationUtil.getMessage("ACCOUNTTYPE_NAME_OTHER_CURRENT_LIABILITY"), "OTHER_CURRENT_LIABILITY");
                put(LocalizationUtil.getMessage("ACCOUNTTYPE_NAME_LONG_TERM_LIABILITY"), "LONG_TERM_LIABILITY");
                put(LocalizationUtil.getMessage("ACCOUNTTYPE_NAME_EQUITY"), "EQUITY");
                put(LocalizationUtil.getMessage("ACCOUNTTYPE_NAME_COST_OF_GOODS_SOLD"), "COST_OF_GOODS_SOLD");
                put(LocalizationUtil.getMessage("ACCOUNTTYPE_NAME_INCOME"), "INCOME");
                put(LocalizationUtil.getMessage("ACCOUNTTYPE_NAME_EXPENSES"), "EXPENSES");
                put(LocalizationUtil.getMessage("ACCOUNTTYPE_NAME_OTHER_INCOME"), "OTHER_INCOME");
                put(LocalizationUtil.getMessage("ACCOUNTTYPE_NAME_OTHER_EXPENSES"), "OTHER_EXPENSES");
            }});
            // AccountTypeGroup has its own EQUITY entry, separate from the AccountType one,
            // because each target class has its own inner map.
            put("AccountTypeGroup", new LinkedHashMap<String, String>() {{
                put(LocalizationUtil.getMessage("ACCOUNTTYPEGROUP_NAME_ASSETS"), "ASSETS");
                put(LocalizationUtil.getMessage("ACCOUNTTYPEGROUP_NAME_LIABILITIES"), "LIABILITIES");
                put(LocalizationUtil.getMessage("ACCOUNTTYPEGROUP_NAME_EQUITY"), "EQUITY");
                put(LocalizationUtil.getMessage("ACCOUNTTYPEGROUP_NAME_INCOME_EXPENSES"), "INCOME_EXPENSES");
            }});
            put("CounteragentType", new LinkedHashMap<String, String>() {{
                put(LocalizationUtil.getMessage("COUNTERAGENTTYPE_NAME_NONE"), "NONE");
                put(LocalizationUtil.getMessage("COUNTERAGENTTYPE_NAME_COUNTERAGENT"), "COUNTERAGENT");
                put(LocalizationUtil.getMessage("COUNTERAGENTTYPE_NAME_EMPLOYEE"), "EMPLOYEE");
                put(LocalizationUtil.getMessage("COUNTERAGENTTYPE_NAME_SUPPLIER"), "SUPPLIER");
                put(LocalizationUtil.getMessage("COUNTERAGENTTYPE_NAME_CLIENT"), "CLIENT");
                put(LocalizationUtil.getMessage("COUNTERAGENTTYPE_NAME_INTERNAL_SUPPLIER"), "INTERNAL_SUPPLIER");
            }});
            put("AccountingTransactionCashFlow", new LinkedHashMap<String, String>() {{
                put(LocalizationUtil.getMessage("ACCOUNTINGTRANSACTIONCASHFLOW_NAME_CASH_FLOW"), "CASH_FLOW");
                put(LocalizationUtil.getMessage("ACCOUNTINGTRANSACTIONCASHFLOW_NAME_NOT_CASH_FLOW"), "NOT_CASH_FLOW");
            }});
            put("AlcoholType", new LinkedHashMap<String, String>() {{
                put(LocalizationUtil.getMessage("ALCOHOLTYPE_NAME_STRONG"), "STRONG");
                put(LocalizationUtil.getMessage("ALCOHOLTYPE_NAME_BEER"), "BEER");
            }});
            // Full transaction type names map to TransactionType enum constants; the short names
            // further down are handled separately under LocalizedMessage.
            put("TransactionType", new LinkedHashMap<String, String>() {{
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_OPENING_BALANCE"), "OPENING_BALANCE");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_CUSTOM"), "CUSTOM");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_CASH"), "CASH");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_PREPAY_CLOSED"), "PREPAY_CLOSED");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_PREPAY"), "PREPAY");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_PREPAY_RETURN"), "PREPAY_RETURN");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_PREPAY_CLOSED_RETURN"), "PREPAY_CLOSED_RETURN");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_DISCOUNT"), "DISCOUNT");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_CARD"), "CARD");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_CREDIT"), "CREDIT");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_PAYIN"), "PAYIN");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_PAYOUT"), "PAYOUT");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_PAY_COLLECTION"), "PAY_COLLECTION");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_CASH_CORRECTION"), "CASH_CORRECTION");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_INVENTORY_CORRECTION"), "INVENTORY_CORRECTION");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_STORE_COST_CORRECTION"), "STORE_COST_CORRECTION");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_CASH_SURPLUS"), "CASH_SURPLUS");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_CASH_SHORTAGE"), "CASH_SHORTAGE");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_PENALTY"), "PENALTY");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_BONUS"), "BONUS");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_INVOICE"), "INVOICE");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_NDS_INCOMING"), "NDS_INCOMING");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_NDS_SALES"), "NDS_SALES");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_SALES_REVENUE"), "SALES_REVENUE");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_OUTGOING_INVOICE"), "OUTGOING_INVOICE");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_OUTGOING_INVOICE_REVENUE"), "OUTGOING_INVOICE_REVENUE");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_RETURNED_INVOICE"), "RETURNED_INVOICE");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_RETURNED_INVOICE_REVENUE"), "RETURNED_INVOICE_REVENUE");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_WRITEOFF"), "WRITEOFF");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_SESSION_WRITEOFF"), "SESSION_WRITEOFF");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_TRANSFER"), "TRANSFER");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_TRANSFORMATION"), "TRANSFORMATION");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_TARIFF_HOUR"), "TARIFF_HOUR");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_ON_THE_HOUSE"), "ON_THE_HOUSE");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_ADVANCE"), "ADVANCE");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_INCOMING_SERVICE"), "INCOMING_SERVICE");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_OUTGOING_SERVICE"), "OUTGOING_SERVICE");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_INCOMING_SERVICE_PAYMENT"), "INCOMING_SERVICE_PAYMENT");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_OUTGOING_SERVICE_PAYMENT"), "OUTGOING_SERVICE_PAYMENT");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_CLOSE_AT_EMPLOYEE_EXPENSE"), "CLOSE_AT_EMPLOYEE_EXPENSE");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_INCENTIVE_PAYMENT"), "INCENTIVE_PAYMENT");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_TARIFF_PERCENT"), "TARIFF_PERCENT");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_SESSION_ACCEPTANCE"), "SESSION_ACCEPTANCE");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_EMPLOYEE_CASH_PAYMENT"), "EMPLOYEE_CASH_PAYMENT");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_EMPLOYEE_PAYMENT"), "EMPLOYEE_PAYMENT");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_INVOICE_PAYMENT"), "INVOICE_PAYMENT");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_OUTGOING_DOCUMENT_PAYMENT"), "OUTGOING_DOCUMENT_PAYMENT");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_OUTGOING_SALES_DOCUMENT_PAYMENT"), "OUTGOING_SALES_DOCUMENT_PAYMENT");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_PRODUCTION"), "PRODUCTION");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_SALES_RETURN_PAYMENT"), "SALES_RETURN_PAYMENT");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_SALES_RETURN_WRITEOFF"), "SALES_RETURN_WRITEOFF");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_NAME_DISASSEMBLE"), "DISASSEMBLE");
            }});
            // Unlike the other tables, each value here equals the resource key passed to
            // getMessage on the same line. convertFilterValue writes it into a resId child because
            // the target class is LOCALIZED_MESSAGE_CLASS_NAME.
            put(LOCALIZED_MESSAGE_CLASS_NAME, new LinkedHashMap<String, String>() {{ /*значение - ключ ресурса, по которому получен текст*/
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_OPENING_BALANCE"), "TRANSACTIONTYPE_SHORTNAME_OPENING_BALANCE");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_CUSTOM"), "TRANSACTIONTYPE_SHORTNAME_CUSTOM");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_CASH"), "TRANSACTIONTYPE_SHORTNAME_CASH");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_PREPAY_CLOSED"), "TRANSACTIONTYPE_SHORTNAME_PREPAY_CLOSED");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_PREPAY"), "TRANSACTIONTYPE_SHORTNAME_PREPAY");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_PREPAY_RETURN"), "TRANSACTIONTYPE_SHORTNAME_PREPAY_RETURN");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_PREPAY_CLOSED_RETURN"), "TRANSACTIONTYPE_SHORTNAME_PREPAY_CLOSED_RETURN");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_DISCOUNT"), "TRANSACTIONTYPE_SHORTNAME_DISCOUNT");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_CARD"), "TRANSACTIONTYPE_SHORTNAME_CARD");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_CREDIT"), "TRANSACTIONTYPE_SHORTNAME_CREDIT");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_PAYIN"), "TRANSACTIONTYPE_SHORTNAME_PAYIN");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_PAYOUT"), "TRANSACTIONTYPE_SHORTNAME_PAYOUT");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_PAY_COLLECTION"), "TRANSACTIONTYPE_SHORTNAME_PAY_COLLECTION");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_CASH_CORRECTION"), "TRANSACTIONTYPE_SHORTNAME_CASH_CORRECTION");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_INVENTORY_CORRECTION"), "TRANSACTIONTYPE_SHORTNAME_INVENTORY_CORRECTION");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_STORE_COST_CORRECTION"), "TRANSACTIONTYPE_SHORTNAME_STORE_COST_CORRECTION");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_CASH_SURPLUS"), "TRANSACTIONTYPE_SHORTNAME_CASH_SURPLUS");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_CASH_SHORTAGE"), "TRANSACTIONTYPE_SHORTNAME_CASH_SHORTAGE");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_PENALTY"), "TRANSACTIONTYPE_SHORTNAME_PENALTY");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_BONUS"), "TRANSACTIONTYPE_SHORTNAME_BONUS");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_INVOICE"), "TRANSACTIONTYPE_SHORTNAME_INVOICE");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_NDS_INCOMING"), "TRANSACTIONTYPE_SHORTNAME_NDS_INCOMING");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_NDS_SALES"), "TRANSACTIONTYPE_SHORTNAME_NDS_SALES");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_SALES_REVENUE"), "TRANSACTIONTYPE_SHORTNAME_SALES_REVENUE");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_OUTGOING_INVOICE"), "TRANSACTIONTYPE_SHORTNAME_OUTGOING_INVOICE");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_OUTGOING_INVOICE_REVENUE"), "TRANSACTIONTYPE_SHORTNAME_OUTGOING_INVOICE_REVENUE");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_RETURNED_INVOICE"), "TRANSACTIONTYPE_SHORTNAME_RETURNED_INVOICE");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_RETURNED_INVOICE_REVENUE"), "TRANSACTIONTYPE_SHORTNAME_RETURNED_INVOICE_REVENUE");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_WRITEOFF"), "TRANSACTIONTYPE_SHORTNAME_WRITEOFF");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_SESSION_WRITEOFF"), "TRANSACTIONTYPE_SHORTNAME_SESSION_WRITEOFF");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_TRANSFER"), "TRANSACTIONTYPE_SHORTNAME_TRANSFER");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_TRANSFORMATION"), "TRANSACTIONTYPE_SHORTNAME_TRANSFORMATION");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_TARIFF_HOUR"), "TRANSACTIONTYPE_SHORTNAME_TARIFF_HOUR");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_ON_THE_HOUSE"), "TRANSACTIONTYPE_SHORTNAME_ON_THE_HOUSE");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_ADVANCE"), "TRANSACTIONTYPE_SHORTNAME_ADVANCE");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_INCOMING_SERVICE"), "TRANSACTIONTYPE_SHORTNAME_INCOMING_SERVICE");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_OUTGOING_SERVICE"), "TRANSACTIONTYPE_SHORTNAME_OUTGOING_SERVICE");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_INCOMING_SERVICE_PAYMENT"), "TRANSACTIONTYPE_SHORTNAME_INCOMING_SERVICE_PAYMENT");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_OUTGOING_SERVICE_PAYMENT"), "TRANSACTIONTYPE_SHORTNAME_OUTGOING_SERVICE_PAYMENT");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_CLOSE_AT_EMPLOYEE_EXPENSE"), "TRANSACTIONTYPE_SHORTNAME_CLOSE_AT_EMPLOYEE_EXPENSE");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_INCENTIVE_PAYMENT"), "TRANSACTIONTYPE_SHORTNAME_INCENTIVE_PAYMENT");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_TARIFF_PERCENT"), "TRANSACTIONTYPE_SHORTNAME_TARIFF_PERCENT");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_SESSION_ACCEPTANCE"), "TRANSACTIONTYPE_SHORTNAME_SESSION_ACCEPTANCE");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_EMPLOYEE_CASH_PAYMENT"), "TRANSACTIONTYPE_SHORTNAME_EMPLOYEE_CASH_PAYMENT");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_EMPLOYEE_PAYMENT"), "TRANSACTIONTYPE_SHORTNAME_EMPLOYEE_PAYMENT");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_INVOICE_PAYMENT"), "TRANSACTIONTYPE_SHORTNAME_INVOICE_PAYMENT");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_OUTGOING_DOCUMENT_PAYMENT"), "TRANSACTIONTYPE_SHORTNAME_OUTGOING_DOCUMENT_PAYMENT");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_OUTGOING_SALES_DOCUMENT_PAYMENT"), "TRANSACTIONTYPE_SHORTNAME_OUTGOING_SALES_DOCUMENT_PAYMENT");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_PRODUCTION"), "TRANSACTIONTYPE_SHORTNAME_PRODUCTION");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_SALES_RETURN_PAYMENT"), "TRANSACTIONTYPE_SHORTNAME_SALES_RETURN_PAYMENT");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_SALES_RETURN_WRITEOFF"), "TRANSACTIONTYPE_SHORTNAME_SALES_RETURN_WRITEOFF");
                put(LocalizationUtil.getMessage("TRANSACTIONTYPE_SHORTNAME_DISASSEMBLE"), "TRANSACTIONTYPE_SHORTNAME_DISASSEMBLE");
            }});
            // Reached through the "CashFlowCategory.Type" strategy id, whose target class is
            // CashFlowType.
            put("CashFlowType", new LinkedHashMap<String, String>() {{
                put(LocalizationUtil.getMessage("CASHFLOWTYPE_NAME_OPERATIONAL"), "OPERATIONAL");
                put(LocalizationUtil.getMessage("CASHFLOWTYPE_NAME_INVESTMENT"), "INVESTMENT");
                put(LocalizationUtil.getMessage("CASHFLOWTYPE_NAME_FINANCE"), "FINANCE");
            }});
            // Reached through the "TransactionSide" strategy id; the texts for DEBIT and CREDIT in
            // each language become these constants.
            put("AccountingTransactionSide", new LinkedHashMap<String, String>() {{
                put(LocalizationUtil.getMessage("ACCOUNTINGTRANSACTIONSIDE_NAME_DEBIT"), "DEBIT");
                put(LocalizationUtil.getMessage("ACCOUNTINGTRANSACTIONSIDE_NAME_CREDIT"), "CREDIT");
            }});
        }};
    }
}
