/*
 * Sets the revenue debit account of the predefined incoming-returned-invoice payment type's
 * document processor to the chart of accounts' revenueIncoming account from the CafeSetup
 * singleton. A missing payment type, document processor or revenueIncoming account ends the script
 * without changes. Only the first of these is logged.
 */
package resto.db.upgrade.script.v6_2;

import org.apache.log4j.Logger;

import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class FixIncomingReturnedInvoicePaymentTypeUpdate extends UpgradeScript {
    private static final Logger LOG = Logger.getLogger(FixIncomingReturnedInvoicePaymentTypeUpdate.class);

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        XMLEntity paymentType = dao.tryLoad(PredefinedGuids.PAYMENT_TYPE_INCOMING_RETURNED_INVOICE.getId());
        if (paymentType == null) {
            LOG.info("Configurable payment type for IncomingReturnedInvoice does not exist, nothing to do.");
            return;
        }
        XMLValue processor = paymentType.tryGetProperty("documentProcessor");
        if (processor == null) {
            return;
        }

        XMLEntity cafeSetup = dao.loadSingleton("CafeSetup");
        XMLValue chartOfAccount = cafeSetup.getProperty("chartOfAccounts");
        XMLEntity revenueIncoming = dao.tryGetXMLEntityProperty(chartOfAccount, "revenueIncoming");
        if (revenueIncoming == null) {
            return;
        }
        // An already set account is left as it is, and the entity is saved only when a value was
        // filled in, so a rerun writes nothing.
        if (processor.isPropertyNull("revenueDebitAccount")) {
            processor.tryCreateProperty("revenueDebitAccount").setReferenceValue(revenueIncoming);
            dao.update(paymentType);
        }
    }
}
