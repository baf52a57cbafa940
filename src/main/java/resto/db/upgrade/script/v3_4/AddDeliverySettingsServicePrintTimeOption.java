/*
 * For each CafeSetup that has a deliverySettings reference, loads that settings entity by its
 * Guid. If the entity lacks deliveryServicePrintTimeOption, the option is set to
 * "AT_DELIVERY_SERVICE_PRINT" and the entity is saved. An option that is already present keeps its
 * value, whatever it is.
 */
package resto.db.upgrade.script.v3_4;

import java.util.List;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

/**
 * Скрипт добавления опции времени сервисной печати доставки: если поля deliveryServicePrintTimeOption
 * в настройках доставки не существует - устанавливает ей значение "AT_DELIVERY_SERVICE_PRINT".
 */
public class AddDeliverySettingsServicePrintTimeOption extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();
        final List<XMLEntity> cafeSetups = dao.loadAll("CafeSetup");
        for (XMLEntity cafeSetup : cafeSetups) {
            if (!cafeSetup.hasProperty("deliverySettings")) {
                continue;
            }
            final Guid deliverySettingsId = cafeSetup.getProperty("deliverySettings").getGuidValue();
            final XMLEntity deliverySettings = dao.load(deliverySettingsId);
            if (!deliverySettings.hasProperty("deliveryServicePrintTimeOption")) {
                // setText stores the option name as the property's text content.
                deliverySettings.createProperty("deliveryServicePrintTimeOption").setText("AT_DELIVERY_SERVICE_PRINT");
                dao.update(deliverySettings);
            }
        }
    }
}
