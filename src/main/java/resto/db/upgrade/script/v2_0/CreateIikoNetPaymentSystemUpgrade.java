/*
 * Makes sure that a payment system entity with a predefined id and a settings entity with a fixed
 * named id both exist. Each one is created and saved only when loading its id returns null. The
 * two checks are independent, so a database that already holds one of them receives only the
 * other.
 */
package resto.db.upgrade.script.v2_0;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

/**
 * Создание стартовой платежной системы "iikoNet" и ее настроек
 */
public class CreateIikoNetPaymentSystemUpgrade extends UpgradeScript {

    public static final Guid IIKO_NET_PAYMENT_SYSTEM_ID = PredefinedGuids.PAYMENT_SYSTEM_IIKO_NET.getId();
    public static final Guid IIKO_NET_SETTINGS_ID = Guid.named("settings_iikoNetPaymentSystem");

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();
        final XMLEntity paymentSystem = dao.tryLoad(IIKO_NET_PAYMENT_SYSTEM_ID);
        if (paymentSystem == null) {
            dao.save(createPaymentSystem());
        }

        final XMLEntity settings = getXmlDao().tryLoad(IIKO_NET_SETTINGS_ID);

        if (settings == null) {
            dao.save(createSettings());
        }
    }

    /**
     * The settings carry a single service address property; newEntity sets the entity type and id.
     */
    @NotNull
    static XMLEntity createSettings() {
        final XMLEntity settings = XMLEntity.newEntity(
                "IikoNetSettings",
                IIKO_NET_SETTINGS_ID
        );
        settings.createProperty("iikoNetServiceAddress").setStringValue("http://loyalty-service.example:9000/");
        assert settings != null;
        return settings;
    }

    /**
     * The name and friendly name are set to the same string, and nothing is saved here.
     */
    @NotNull
    static XMLEntity createPaymentSystem() {
        final XMLEntity paymentSystem = XMLEntity.newEntity(
                "PaymentSystem",
                IIKO_NET_PAYMENT_SYSTEM_ID
        );
        paymentSystem.createProperty("name").setStringValue( "iikoNet");
        paymentSystem.createProperty("friendlyName").setStringValue("iikoNet");
        assert paymentSystem != null;
        return paymentSystem;
    }

}
