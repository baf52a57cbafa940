/*
 * Saves a settings entity under a fixed named id only when no entity with that id exists, so
 * running the script again adds nothing.
 */
package resto.db.upgrade.script.v2_0;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

/**
 * Создание стартовых настроек платежной системы "iikoCard"
 */
public class CreateIikoCardPaymentSystemUpgrade extends UpgradeScript {

    static final Guid IIKO_CARD_PAYMENT_SYSTEM_ID = Guid.named("paymentSystem_jettonPaymentSystem");
    static final Guid IIKO_CARD_SETTINGS_ID = Guid.named("settings_iikoCardPaymentSystem");

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();

        final XMLEntity settings = dao.tryLoad(IIKO_CARD_SETTINGS_ID);

        if (settings == null) {
            dao.save(createSettings());
        }
    }


    /**
     * Returns a new entity that carries only its type and id, with no properties set; it is built
     * in memory, and the caller decides whether to save it.
     */
    @NotNull
    static XMLEntity createSettings() {
        final XMLEntity settings = XMLEntity.newEntity(
                "IikoCardSettings",
                IIKO_CARD_SETTINGS_ID
        );

        assert settings != null;
        return settings;
    }

}
