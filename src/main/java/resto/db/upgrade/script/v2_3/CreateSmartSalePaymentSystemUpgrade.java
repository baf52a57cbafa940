/*
 * Makes sure a PaymentSystem entity named smartsale, with the friendly name Smart Sale, exists
 * under a fixed id, creating it only when loading that id returns nothing.
 */
package resto.db.upgrade.script.v2_3;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class CreateSmartSalePaymentSystemUpgrade extends UpgradeScript {
    /**
     * This fixed id is shared by the existence check and the created entity, so a rerun finds the
     * earlier record and saves nothing.
     */
    static final Guid SMART_SALE_PAYMENT_SYSTEM_ID = Guid.named("paymentSystem_smartsalePaymentSystem");

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        XMLEntity paymentSystem = dao.tryLoad(SMART_SALE_PAYMENT_SYSTEM_ID);
        if (paymentSystem == null) {
            dao.save(createPaymentSystem());
        }
    }

    /**
     * Builds the entity without saving it; it is package-visible so tests can check its
     * properties.
     */
    static @NotNull XMLEntity createPaymentSystem() {
        XMLEntity paymentSystem = XMLEntity.newEntity("PaymentSystem", SMART_SALE_PAYMENT_SYSTEM_ID);
        paymentSystem.createProperty("name").setStringValue("smartsale");
        paymentSystem.createProperty("friendlyName").setStringValue("Smart Sale");
        return paymentSystem;
    }
}
