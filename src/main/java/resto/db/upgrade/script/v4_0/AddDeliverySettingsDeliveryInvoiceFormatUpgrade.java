/*
 * Loads every CafeSetup and follows its deliverySettings link to the settings entity. If that
 * entity has no deliveryInvoiceFormat, the script sets it to ROLL and saves it.
 */
package resto.db.upgrade.script.v4_0;

import java.util.List;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class AddDeliverySettingsDeliveryInvoiceFormatUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {

        // загружаем все настройки заведения
        XMLEntityDao dao = getXmlDao();
        List<XMLEntity> cafeSetups = dao.loadAll("CafeSetup");

        // для каждого набора настроек доставки проверяем
        // есть ли настройка формата накладной
        // если нет - ставим значение по умолчанию
        for (XMLEntity cafeSetup : cafeSetups) {
            // A setup without the link has no settings id to load, so it is skipped.
            if (!cafeSetup.hasProperty("deliverySettings"))
                continue;
            Guid deliverySettingsId =
                    cafeSetup.getProperty("deliverySettings").getGuidValue();
            XMLEntity deliverySettings = dao.load(deliverySettingsId);

            // An existing format value is kept, and only entities that were changed are updated.
            if (!deliverySettings.hasProperty("deliveryInvoiceFormat")) {
                deliverySettings
                        .createProperty("deliveryInvoiceFormat")
                        .setStringValue("ROLL");
                dao.update(deliverySettings);
            }
        }
    }
}
