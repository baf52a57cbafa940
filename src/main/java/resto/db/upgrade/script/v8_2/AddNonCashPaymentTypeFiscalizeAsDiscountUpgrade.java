/*
 * Gives the fiscalizeAsDiscount flag an explicit false value on every external API, non-cash,
 * voucher and card payment type entity where it reads as null, and saves each entity it changes.
 */
package resto.db.upgrade.script.v8_2;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;

public class AddNonCashPaymentTypeFiscalizeAsDiscountUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
        }

        List<XMLEntity> paymentTypes = getXmlDao().loadAll(
                "ExternalApiPaymentType",
                "NonCashPaymentType",
                "VoucherPaymentType",
                "IikoCard51PaymentType");

        for (XMLEntity paymentType : paymentTypes) {
            // Entities that already have a value keep it, so a second run changes nothing.
            if (!paymentType.isPropertyNull("fiscalizeAsDiscount")) {
                continue;
            }

            paymentType.createProperty("fiscalizeAsDiscount").setBooleanValue(false);
            getXmlDao().update(paymentType);
        }
    }
}
