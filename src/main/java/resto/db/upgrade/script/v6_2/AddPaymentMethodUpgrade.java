/*
 * Creates five system payment methods: cash, non-cash, prepay, postpay and consideration. Each
 * gets a predefined id and a local id from 1 to 5. The script then links existing payment types to
 * those ids. createPaymentMethod builds each PaymentMethod entity and sets one boolean flag named
 * after its kind. updatePaymentTypes goes through every entity of one payment type class and sets
 * paymentMethod only on those that print a cheque.
 */
package resto.db.upgrade.script.v6_2;

import java.util.Date;

import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoDbSetupResources;

public class AddPaymentMethodUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        int localId = 1;
        // localId is post-incremented, so cash gets 1, non-cash 2, prepay 3 and postpay 4.
        XMLEntity paymentMethod = createPaymentMethod(PredefinedGuids.PAYMENT_METHOD_CASH.getId(), RestoDbSetupResources.DbSetup_PaymentMethod_Cash, localId++, "cash", RestoDbSetupResources.DbSetup_PaymentMethod_shortName_Cash);
        dao.save(paymentMethod);

        paymentMethod = createPaymentMethod(PredefinedGuids.PAYMENT_METHOD_NONCASH.getId(), RestoDbSetupResources.DbSetup_PaymentMethod_NonCash, localId++, "nonCash", RestoDbSetupResources.DbSetup_PaymentMethod_shortName_NonCash);
        dao.save(paymentMethod);

        paymentMethod = createPaymentMethod(PredefinedGuids.PAYMENT_METHOD_PREPAY.getId(), RestoDbSetupResources.DbSetup_PaymentMethod_Prepay, localId++, "prepay", RestoDbSetupResources.DbSetup_PaymentMethod_shortName_Prepay);
        dao.save(paymentMethod);

        paymentMethod = createPaymentMethod(PredefinedGuids.PAYMENT_METHOD_POSTPAY.getId(), RestoDbSetupResources.DbSetup_PaymentMethod_Postpay, localId++, "postpay", RestoDbSetupResources.DbSetup_PaymentMethod_shortName_Postpay);
        dao.save(paymentMethod);

        // After four increments, localId is already 5 here, so consideration gets 5 with no
        // further increment.
        paymentMethod = createPaymentMethod(PredefinedGuids.PAYMENT_METHOD_CONSIDERATION.getId(), RestoDbSetupResources.DbSetup_PaymentMethod_Consideration, localId, "consideration", RestoDbSetupResources.DbSetup_PaymentMethod_shortName_Consideration);
        dao.save(paymentMethod);

        // Mapping: loyalty card payments go to prepay; vouchers and credit go to postpay; cash
        // goes to cash; external API and non-cash types go to non-cash. No payment type class is
        // linked to consideration.
        updatePaymentTypes("IikoCard51PaymentType", PredefinedGuids.PAYMENT_METHOD_PREPAY.getId());
        updatePaymentTypes("VoucherPaymentType", PredefinedGuids.PAYMENT_METHOD_POSTPAY.getId());
        updatePaymentTypes("CreditPaymentType", PredefinedGuids.PAYMENT_METHOD_POSTPAY.getId());
        updatePaymentTypes("CashPaymentType", PredefinedGuids.PAYMENT_METHOD_CASH.getId());
        updatePaymentTypes("ExternalApiPaymentType", PredefinedGuids.PAYMENT_METHOD_NONCASH.getId());
        updatePaymentTypes("NonCashPaymentType", PredefinedGuids.PAYMENT_METHOD_NONCASH.getId());
    }

    /**
     * Returns an unsaved entity. fieldName names the boolean property set to true, for example
     * "cash" for the cash method. The name is stored as localized text with its resource key,
     * while shortName keeps only the localized text.
     */
    private XMLEntity createPaymentMethod(Guid id, RestoDbSetupResources name, int localId, String fieldName, RestoDbSetupResources shortName) {
        XMLEntity result = XMLEntity.newEntity("PaymentMethod", id);
        result.createOrUpdateLocalizableProperty("name", LocalizationUtil.getMessage(name), name.getResId());
        result.createProperty("localId").setIntValue(localId);
        result.createProperty("deleted").setBooleanValue(false);
        // Each call takes its own new Date, so the five methods may differ slightly in modified
        // time.
        result.createProperty("modified").setDateValue(new Date());
        result.createProperty("deletedDate").makeNull();
        result.createProperty("userCreatedId").makeNull();
        result.createProperty("userModifiedId").makeNull();
        result.createProperty("system").setBooleanValue(true);
        result.createProperty("shortName").setStringValue(LocalizationUtil.getMessage(shortName));
        result.createProperty(fieldName).setBooleanValue(true);
        return result;
    }

    /**
     * A payment type with no printCheque property, or with printCheque false, is skipped and not
     * updated. The others get the method id as a string and are updated one by one.
     */
    private void updatePaymentTypes(String paymentTypeClass, Guid paymentMethodId) {
        XMLEntityDao dao = getXmlDao();
        for (XMLEntity paymentType : dao.loadAll(paymentTypeClass)) {
            XMLValue printCheque = paymentType.tryGetProperty("printCheque");
            if (printCheque != null && printCheque.getBooleanValue()) {
                paymentType.getOrCreateProperty("paymentMethod", paymentMethodId.toString());
                dao.update(paymentType);
            }
        }
    }
}
