/*
 * Sets fiscalizeZeroBill to false on every external API payment type, including the listed
 * subclasses, where the flag is null. Each changed entity is saved as soon as it is set.
 */
package resto.db.upgrade.script.v8_4;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;

/**
 *
 * Добавляет поле fiscalizeZeroBill для ExternalApiPaymentType
 * Выставляет значение по умолчанию для подклассов:
 * NonCashPaymentType, VoucherPaymentType, IikoCard51PaymentType в false
 *
 */
public class AddNonCashPaymentTypeFiscalizeZeroBillUpgrade extends UpgradeScript {

    public AddNonCashPaymentTypeFiscalizeZeroBillUpgrade() {
    }

    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
        }

        // All four class names are passed so that entities stored under the subclass names are
        // visited too, not only those stored as ExternalApiPaymentType.
        Iterable<XMLEntity> paymentTypes = getXmlDao().iterateAll("ExternalApiPaymentType",
                "NonCashPaymentType", "VoucherPaymentType", "IikoCard51PaymentType");

        for (XMLEntity paymentType : paymentTypes) {
            // Existing values are kept and only missing flags get the false default, so a repeat
            // run saves nothing.
            if (paymentType.isPropertyNull("fiscalizeZeroBill")) {
                paymentType.createProperty("fiscalizeZeroBill").setBooleanValue(false);
                getXmlDao().update(paymentType);
            }
        }
    }
}
