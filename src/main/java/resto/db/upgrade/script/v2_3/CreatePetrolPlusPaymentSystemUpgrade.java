/*
 * Makes sure a PaymentSystem entity named petrolPlus, with the friendly name PetrolPlus, exists
 * under a fixed id, creating it only when loading that id returns nothing.
 */
package resto.db.upgrade.script.v2_3;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class CreatePetrolPlusPaymentSystemUpgrade extends UpgradeScript {
    /**
     * This fixed id is shared by the existence check and the created entity, so a rerun finds the
     * earlier record and saves nothing.
     */
    static final Guid PETROLPLUS_PAYMENT_SYSTEM_ID = Guid.named("paymentSystem_petrolPlusPaymentSystem");

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        XMLEntity paymentSystem = dao.tryLoad(PETROLPLUS_PAYMENT_SYSTEM_ID);
        if (paymentSystem == null) {
            dao.save(createPaymentSystem());
        }
    }

    /**
     * Builds the entity without saving it; it is package-visible so tests can check its
     * properties.
     */
    static @NotNull XMLEntity createPaymentSystem() {
        XMLEntity paymentSystem = XMLEntity.newEntity("PaymentSystem", PETROLPLUS_PAYMENT_SYSTEM_ID);
        paymentSystem.createProperty("name").setStringValue("petrolPlus");
        paymentSystem.createProperty("friendlyName").setStringValue("PetrolPlus");
        return paymentSystem;
    }
}
