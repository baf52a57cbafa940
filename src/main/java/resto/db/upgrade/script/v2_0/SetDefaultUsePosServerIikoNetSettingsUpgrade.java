/*
 * Loads the settings entity stored under a fixed id, sets its shouldUsePos property to true,
 * creating the property if it is absent, and writes the entity back through the same DAO.
 */
package resto.db.upgrade.script.v2_0;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

/**
 * Выставляет значение "Использовать сервер POS" в системе iiko.net
 * в значение по умолчанию - "истина".
 */
public class SetDefaultUsePosServerIikoNetSettingsUpgrade extends UpgradeScript {

    static final Guid IIKO_NET_SETTINGS_ID = Guid.named("settings_iikoNetPaymentSystem");
    static final String SHOULD_USE_POS_PROPERTY = "shouldUsePos";

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        XMLEntity settings = dao.load(IIKO_NET_SETTINGS_ID);
        // Any earlier value, including false, is overwritten.
        settings.getOrCreateProperty(SHOULD_USE_POS_PROPERTY).setBooleanValue(true);
        dao.update(settings);
    }
}
