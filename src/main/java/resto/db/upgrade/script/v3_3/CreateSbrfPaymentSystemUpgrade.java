/*
 * Ensures that a PaymentSystem entity with a fixed id exists. It saves a new one with just name
 * and friendlyName only when tryLoad finds nothing, so running it again leaves an existing entity
 * untouched.
 */
package resto.db.upgrade.script.v3_3;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class CreateSbrfPaymentSystemUpgrade extends UpgradeScript {

    /**
     * The existence check and the created entity both use this single id.
     */
    static final Guid SBRF_PAYMENT_SYSTEM_ID = Guid.named("paymentSystem_sbrfPaymentSystem");

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();

        final XMLEntity paymentSystem = dao.tryLoad(SBRF_PAYMENT_SYSTEM_ID);
        if (paymentSystem == null) {
            dao.save(createPaymentSystem());
        }
    }

    @NotNull
    static XMLEntity createPaymentSystem() {
        final XMLEntity paymentSystem = XMLEntity.newEntity("PaymentSystem", SBRF_PAYMENT_SYSTEM_ID);
        paymentSystem.createProperty("name").setStringValue("sbrf");
        paymentSystem.createProperty("friendlyName").setStringValue("Сбербанк");

        return paymentSystem;
    }
}
