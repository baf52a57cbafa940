/*
 * Saves a payment system entity under a fixed named id, with its name and friendly name set, only
 * when no entity with that id exists, so later runs leave the first one as it is.
 */
package resto.db.upgrade.script.v2_0;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

/**
 * Создание стартовой платежной системы "TRPOS"
 */
public class CreateTrposPaymentSystemUpgrade extends UpgradeScript {

    static final Guid TRPOS_PAYMENT_SYSTEM_ID = Guid.named("paymentSystem_trposPaymentSystem");

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();
        final XMLEntity paymentSystem = dao.tryLoad(TRPOS_PAYMENT_SYSTEM_ID);
        if (paymentSystem == null) {
            dao.save(createPaymentSystem());
        }
    }

    /**
     * Builds the entity in memory only, with a lowercase name and an uppercase friendly name; the
     * caller decides whether to save it.
     */
    @NotNull
    static XMLEntity createPaymentSystem() {
        final XMLEntity paymentSystem = XMLEntity.newEntity(
                "PaymentSystem",
                TRPOS_PAYMENT_SYSTEM_ID
        );
        paymentSystem.createProperty("name").setStringValue("trpos");
        paymentSystem.createProperty("friendlyName").setStringValue("TRPOS");
        assert paymentSystem != null;
        return paymentSystem;
    }

}
