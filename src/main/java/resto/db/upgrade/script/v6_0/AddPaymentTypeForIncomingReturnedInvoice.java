/*
 * Creates the predefined configurable payment type for incoming returned invoices, based on the
 * cash payment type and handled by IncomingReturnedInvoiceProcessor. The script stops and logs if
 * an entity with the predefined id already exists or if no cash payment type id is found.
 * Otherwise it builds the entity property by property and links the processor to accounts from the
 * CafeSetup chart of accounts. It saves the entity once, at the end.
 */
package resto.db.upgrade.script.v6_0;

import java.util.Date;

import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoDbSetupResources;
import resto.utils.log4j.RestoLogger;

/**
 * Добавление Configurable платежного типа для входящих возвратных накладных
 */
public class AddPaymentTypeForIncomingReturnedInvoice extends UpgradeScript
{
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void runUpgradeScript() throws Exception
    {
        XMLEntityDao dao = getXmlDao();

        // The lookup uses the predefined id alone, so any entity stored under that id stops the
        // script and a rerun does not save a duplicate.
        XMLEntity existing = dao.tryLoad(PredefinedGuids.PAYMENT_TYPE_INCOMING_RETURNED_INVOICE.getId());
        if (existing != null) {
            LOG.info("Configurable payment type for IncomingReturnedInvoice already exist, nothing to do.");
            return;
        }

        Guid cashPaymentTypeId = getCashPaymentTypeId();

        if (cashPaymentTypeId == null) {
            LOG.warn.format("Could not create Configurable payment type for IncomingReturnedInvoice because CashPaymentType not found.");
            return;
        }

        XMLEntity paymentType = XMLEntity.newEntity("ConfigurablePaymentType", PredefinedGuids.PAYMENT_TYPE_INCOMING_RETURNED_INVOICE
            .getId());

        paymentType.createProperty("lastModifyNode").makeNull();
        paymentType.createProperty("deleted").setBooleanValue(false);
        // One timestamp is shared, so created and modified start equal.
        Date now = new Date();
        paymentType.createProperty("modified").setDateValue(now);
        paymentType.createProperty("created").setDateValue(now);
        paymentType.createProperty("deletedDate").makeNull();
        paymentType.createProperty("userCreatedId").makeNull();
        paymentType.createProperty("userModifiedId").makeNull();
        // The name is a localizable property that holds both the message in the current locale and
        // its resource id; the caption and comment below reuse the same message as plain strings.
        paymentType.createOrUpdateLocalizableProperty("name",
            LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_PaymentTypeNameIncomingReturnInvoice),
            RestoDbSetupResources.DbSetup_PaymentTypeNameIncomingReturnInvoice.getResId());
        paymentType.createProperty("printCheque").setBooleanValue(true);
        paymentType.createProperty("printNonFiscalCheque").setBooleanValue(true);
        paymentType.createProperty("chequeCaption")
            .setStringValue(LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_PaymentTypeNameIncomingReturnInvoice));
        paymentType.createProperty("combinable").setBooleanValue(false);
        paymentType.createProperty("paymentGroup").setStringValue("NON_CASH");
        paymentType.createProperty("comment")
            .setStringValue(LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_PaymentTypeNameIncomingReturnInvoice));
        paymentType.createProperty("hideInFront").setBooleanValue(false);
        paymentType.createProperty("departments").makeNull();
        paymentType.createProperty("discount").makeNull();
        paymentType.createProperty("compatibleCategories").makeNull();
        paymentType.createProperty("cashMemoChequeCopiesCount").setIntValue(0);
        paymentType.createProperty("openCashDrawerOnPay").setBooleanValue(true);
        paymentType.createProperty("setExactPrice").setBooleanValue(true);
        paymentType.createProperty("canBeCreatedExternallyFromBiz").setBooleanValue(false);
        paymentType.createProperty("code");
        paymentType.createProperty("paymentProcessingType").setStringValue("INTERNAL");
        paymentType.createProperty("isApplicablePaymentType").setBooleanValue(false);

        XMLValue basePaymentType = paymentType.createProperty("basePaymentType");
        // This reference ties the new type to the cash payment type id found earlier, under the
        // CashPaymentType class.
        basePaymentType.setReferenceValue(cashPaymentTypeId, "CashPaymentType");

        XMLValue documentProcessor = paymentType.createProperty("documentProcessor");
        // The processor's concrete class is set by name;
        // DeleteIncomingReturnedInvoicePaymentTypeFromIikoNetSettings selects configurable payment
        // types by this same class name.
        documentProcessor.setConcreteClassName("IncomingReturnedInvoiceProcessor");
        documentProcessor.createProperty("conception").makeNull();

        XMLEntity cafeSetup = dao.loadSingleton("CafeSetup");
        XMLValue chartOfAccount = cafeSetup.getProperty("chartOfAccounts");
        // Each of the three accounts is resolved through a chartOfAccounts reference; when one
        // comes back null, its processor property is not created at all rather than stored as
        // null.
        XMLEntity revenueAccount = dao.tryGetXMLEntityProperty(chartOfAccount, "revenuesWithoutDiscountsAccount");
        XMLEntity revenueDebitAccount = dao.tryGetXMLEntityProperty(chartOfAccount, "revenueIncoming");
        XMLEntity accountTo = dao.tryGetXMLEntityProperty(chartOfAccount, "costOfGoodsSold");

        if (revenueAccount != null) {
            XMLValue revenueAccountProp = documentProcessor.createProperty("revenueAccount");
            revenueAccountProp.setReferenceValue(revenueAccount);
        }

        if (revenueDebitAccount != null) {
            XMLValue revenueDebitAccountProp = documentProcessor.createProperty("revenueDebitAccount");
            revenueDebitAccountProp.setReferenceValue(revenueDebitAccount);
        }

        if (accountTo != null) {
            XMLValue accountToProp = documentProcessor.createProperty("accountTo");
            accountToProp.setReferenceValue(accountTo);
        }

        // Saving happens only after every property is set, so an exception while building leaves
        // nothing stored.
        dao.save(paymentType);
    }
}
