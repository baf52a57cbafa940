/*
 * Makes sure a PaymentSystem entity with the PAYMENT_SYSTEM_IIKO_CARD_51 id exists, and saves a
 * new one built by createPaymentSystem when tryLoad finds nothing.
 */
package resto.db.upgrade.script.v5_0;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class CreateIikoCard51PaymentSystemUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        XMLEntity paymentSystem = dao.tryLoad(PredefinedGuids.PAYMENT_SYSTEM_IIKO_CARD_51.getId());
        // An existing entity is left unchanged, so running the script again creates no duplicate.
        if (paymentSystem == null)
            dao.save(createPaymentSystem());
    }

    @NotNull
    static XMLEntity createPaymentSystem() {
        XMLEntity paymentSystem = XMLEntity.newEntity(
                "PaymentSystem",
                PredefinedGuids.PAYMENT_SYSTEM_IIKO_CARD_51.getId()
        );
        Date creationDate = new Date();
        paymentSystem.createProperty("modified").setDateValue(creationDate);
        paymentSystem.createProperty("created").setDateValue(creationDate);
        paymentSystem.createOrUpdateLocalizableProperty("name", PredefinedGuids.PAYMENT_SYSTEM_IIKO_CARD_51.getSystemName(), null);
        paymentSystem.createOrUpdateLocalizableProperty("friendlyName", "iikoCard5", null);
        return paymentSystem;
    }
}
