/*
 * Uses the saved OLAP report conversion from the base class to replace Russian TransactionType
 * filter labels with enum constant names. It overrides only the inputs: how a setting's name is
 * read, which filter class names apply, the languages, and the label-to-constant table.
 */
package resto.db.upgrade.script.v8_5;

import java.util.LinkedHashMap;
import java.util.Map;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.db.upgrade.script.v3_6.ConvertSavedOlapReportsToUsingEnum;

public class CorrectOlapReportSettingTransactionTypeToUsingEnumUpgrade extends ConvertSavedOlapReportsToUsingEnum {

    @Override
    protected String getOlapReportSettingName(XMLEntity xmlOlapReportSettings) {
        XMLValue xmlName = xmlOlapReportSettings.tryGetProperty("name");
        if ((xmlName == null) || (xmlName.isNull())) {
            return null;
        }

        if (xmlName.hasProperty("customValue"))
            return xmlName.getProperty("customValue").getStringValue();

        return xmlName.getStringValue();
    }

    @Override
    protected Map<String, String> buildFilterValueClassNamesMap() {
        // A LinkedHashMap keeps the entries in the order they are put.
        final Map<String, String> result = new LinkedHashMap<>();
        result.put("TransactionType", "TransactionType");
        return result;
    }

    @Override
    protected String[] getLanguages() {
        // A single language, matching the replacement table below, whose keys are all Russian
        // labels.
        return new String[] { "ru" };
    }

    @Override
    protected Map<String, Map<String, String>> buildFilterValueReplacementsMap() {
        final Map<String, Map<String, String>> result = new LinkedHashMap<>();

        final Map<String, String> transactionTypeMappings = new LinkedHashMap<>();

        // Keys are the Russian labels and values are the constant names; for example, a filter
        // value of Мотивация becomes INCENTIVE_PAYMENT.
        transactionTypeMappings.put("Возвратная накладная", "RETURNED_INVOICE");

        transactionTypeMappings.put("Получение услуг", "INCOMING_SERVICE");
        transactionTypeMappings.put("Оказание услуг", "OUTGOING_SERVICE");

        transactionTypeMappings.put("Оплата получения услуг", "INCOMING_SERVICE_PAYMENT");
        transactionTypeMappings.put("Оплата оказания услуг", "OUTGOING_SERVICE_PAYMENT");
        transactionTypeMappings.put("Мотивация", "INCENTIVE_PAYMENT");

        result.put("TransactionType", transactionTypeMappings);
        return result;
    }
}
