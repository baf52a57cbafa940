package resto.db.upgrade.script.v4_0;

import java.util.List;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class AddDeliverySettingsShowIikoNetWizardOnSaveUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {

        // загружаем все настройки заведения
        XMLEntityDao dao = getXmlDao();
        // All CafeSetup entities are scanned.
        List<XMLEntity> cafeSetups = dao.loadAll("CafeSetup");

        // для каждого набора настроек доставки проверяем
        // есть ли настройка показа мастера iikoNet при сохранении
        // если нет - ставим значение по умолчанию
        for (XMLEntity cafeSetup : cafeSetups) {
            // Setups without delivery settings are skipped.
            if (!cafeSetup.hasProperty("deliverySettings"))
                continue;
            Guid deliverySettingsId =
                    cafeSetup.getProperty("deliverySettings").getGuidValue();
            // The flag is stored on the linked delivery settings entity.
            XMLEntity deliverySettings = dao.load(deliverySettingsId);

            // Default true is set only when the property is absent; existing values are kept, so
            // reruns leave them unchanged.
            if (!deliverySettings.hasProperty("showIikoNetWizardOnSave")) {
                deliverySettings
                        .createProperty("showIikoNetWizardOnSave")
                        .setBooleanValue(true);
                dao.update(deliverySettings);
            }
        }
    }
}
