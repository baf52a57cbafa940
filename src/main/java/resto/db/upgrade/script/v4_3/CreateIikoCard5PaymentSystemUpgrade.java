/*
 * Saves a new PaymentSystem entity with a fixed, name-built Guid when no entity with that id
 * exists, so the script adds it at most once. createPaymentSystem builds the entity. Its created
 * and modified dates are the same moment, name and friendlyName both hold the name constant as
 * customValue, and external is true.
 */
package resto.db.upgrade.script.v4_3;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class CreateIikoCard5PaymentSystemUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        // The check is by id alone, and an existing entity is never modified.
        XMLEntity paymentSystem = dao.tryLoad(IIKO_CARD_5_PAYMENT_SYSTEM_ID);
        if (paymentSystem == null) {
            dao.save(createPaymentSystem());
        }
    }

    @NotNull
    static XMLEntity createPaymentSystem() {
        XMLEntity paymentSystem = XMLEntity.newEntity("PaymentSystem", IIKO_CARD_5_PAYMENT_SYSTEM_ID);

        // One Date instance feeds both fields, so created and modified match exactly.
        Date creationDate = new Date();
        paymentSystem.createProperty("modified").setDateValue(creationDate);
        paymentSystem.createProperty("created").setDateValue(creationDate);

        XMLValue nameProperty = paymentSystem.createProperty("name");
        nameProperty.createProperty(CUSTOM_VALUE).setStringValue(IIKO_CARD_5);

        XMLValue friendlyNameProperty = paymentSystem.createProperty("friendlyName");
        friendlyNameProperty.createProperty(CUSTOM_VALUE).setStringValue(IIKO_CARD_5);

        paymentSystem.createProperty("external").setBooleanValue(true);

        return paymentSystem;
    }

    static final String IIKO_CARD_5 = "iikoCard5";
    /**
     * The id comes from Guid.named applied to the fixed string paymentSystem_ followed by the name
     * constant and paymentSystem.
     */
    static final Guid IIKO_CARD_5_PAYMENT_SYSTEM_ID = Guid.named(String.format("paymentSystem_%spaymentSystem", IIKO_CARD_5));
    static final String CUSTOM_VALUE = "customValue";
}
