/*
 * Selects ConfigurablePaymentType entities whose documentProcessor has the concrete class
 * IncomingReturnedInvoiceProcessor. For these, it makes sure isApplicablePaymentType is false.
 * Types already holding false are skipped, so only those with the property missing or true are
 * written.
 */
package resto.db.upgrade.script.v6_0;

import java.util.Collection;
import java.util.stream.Collectors;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

// Для типов оплат возврата счетов выставляем в false свойство isApplicablePaymentType
public class SetIsApplicablePaymentTypeUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        // The matching types are collected into a list before any update, so no write happens
        // while the loaded entities are being streamed.
        final Collection<XMLEntity> paymentTypes = dao.loadAll("ConfigurablePaymentType")
                .stream()
                .filter(e -> "IncomingReturnedInvoiceProcessor"
                        .equals(e.getProperty("documentProcessor").getConcreteClassName()))
                .collect(Collectors.toList());

        for (XMLEntity paymentType : paymentTypes) {
            XMLValue isApplicablePaymentType = paymentType.tryGetProperty("isApplicablePaymentType");
            // A present false value needs no write. A missing property or a true value falls
            // through to the assignment below.
            if (isApplicablePaymentType != null && !isApplicablePaymentType.getBooleanValue()) {
                continue;
            }
            paymentType.getOrCreateProperty("isApplicablePaymentType").setBooleanValue(false);
            dao.update(paymentType);
        }
    }
}
