/*
 * Rewrites the SMS templates held in the DeliverySmsSendingSettings singleton, replacing the old
 * @Field placeholders with expressions over Model. Each template in the eventSettings map passes
 * through replaceOldFields, which applies a fixed, ordered list of case-insensitive replacements.
 * The whole singleton is saved once at the end. If the singleton has no eventSettings property,
 * nothing is changed or saved.
 */
package resto.db.upgrade.script.v4_4;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class MoveSmsTemplatesToRazorUpgrade extends UpgradeScript {
    private static final String DELIVERY_SMS_SENDING_SETTINGS_CLASS_NAME = "DeliverySmsSendingSettings";
    private static final String EVENT_SETTINGS_TAG_NAME = "eventSettings";

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        XMLEntity deliverySmsSettings = dao.loadSingleton(DELIVERY_SMS_SENDING_SETTINGS_CLASS_NAME);
        XMLValue eventsSettingsProperty = deliverySmsSettings.tryGetProperty(EVENT_SETTINGS_TAG_NAME);
        if (eventsSettingsProperty == null) {
            return;
        }
        // Each map value holds one event's settings; its template is rewritten in place and is
        // stored only by the single update after the loop.
        for (XMLValue value : eventsSettingsProperty.getMapValue().values()) {
            XMLValue templateProperty = value.getProperty("template");
            String templateText = templateProperty.getStringValue();
            String newTemplateText = replaceOldFields(templateText);
            templateProperty.setStringValue(newTemplateText);
        }
        dao.update(deliverySmsSettings);
    }

    @Nullable
    private static String replaceOldFields(@Nullable String template) {
        if (StringUtils.isEmpty(template)) {
            return template;
        }

        template = replaceField(template,"DeliveryNumber", "Model.Number");
        template = replaceField(template,"IndexInCourierRoute", "(Model.IndexInCourierRoute != null ? (Model.IndexInCourierRoute + 1).ToString() : string.Empty)");
        template = replaceField(template,"CustomerNameAndPatronymic", "Model.Customer.Name");
        String getCustomerFullNameExpression = "(string.IsNullOrWhiteSpace(Model.Customer.Surname)? Model.Customer.Name: string.Format(\"{0} {1}\", Model.Customer.Surname, Model.Customer.Name))";
        template = replaceField(template,"CustomerFullname", getCustomerFullNameExpression);
        template = replaceField(template,"PhoneNumber", "Model.Phone");
        template = replaceField(template,"DiscountCardNumber", "(Model.Customer.CardNumber ?? string.Empty)");
        template = replaceField(template,"DeliveryOperator", "(Model.DeliveryOperator != null ? Model.DeliveryOperator.Name : string.Empty)");
        template = replaceField(template,"DeliveryTime", "SmsTemplatesHelper.GeneralShortDateFormat(Model.ExpectedDeliverTime)");
        // CourierPhoneNumber must be replaced before Courier, because the @Courier pattern also
        // matches the start of @CourierPhoneNumber and would leave "PhoneNumber" trailing the
        // courier-name expression.
        template = replaceField(template,"CourierPhoneNumber", "(Model.Courier != null && Model.Courier.CellPhone != null ? Model.Courier.CellPhone : string.Empty)");
        template = replaceField(template,"Courier" , "(Model.Courier != null ? Model.Courier.Name : string.Empty)");
        template = replaceField(template,"Address" , "(Model.Address != null ? Model.Address.AddressInStringView : string.Empty)");
        template = replaceField(template,"OrderInfo.ResultSum", "(SmsTemplatesHelper.RoundMoney(Model.Order.FullSum))");
        template = replaceField(template,"OrderInfo.ChangeSum" , "(SmsTemplatesHelper.RoundMoney(Model.Order.ChangeSum))");
        template = replaceField(template,"OrderInfo.SubTotal" , "(SmsTemplatesHelper.RoundMoney(Model.Order.ResultSum))");

        return template;
    }

    /**
     * Prefixes both names with "@" and replaces every occurrence through String.replaceAll with
     * the (?i) flag, so the old name is matched as a case-insensitive regular expression and the
     * new text is used as a replacement string.
     */
    private static String replaceField(@NotNull String template, @NotNull String oldValue, @NotNull String newValue) {
        final String formattedOldField = String.format("@%s", oldValue);
        final String formattedNewField = String.format("@%s", newValue);
        return template.replaceAll("(?i)" + formattedOldField, formattedNewField);
    }
}
