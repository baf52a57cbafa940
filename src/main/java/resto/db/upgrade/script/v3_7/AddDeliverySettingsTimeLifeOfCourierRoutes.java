/*
 * Loads the delivery settings entity referenced by each CafeSetup and sets timeLifeOfCourierRoutes
 * to 7 where that property is missing.
 */
package resto.db.upgrade.script.v3_7;

import java.util.List;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

/**
 * Добавляет в настройки доставки свойство, которое регулирует срок жизни маршрутра
 */
public class AddDeliverySettingsTimeLifeOfCourierRoutes extends UpgradeScript
{
    
    @Override
    public void runUpgradeScript() throws Exception
    {
        XMLEntityDao dao = getXmlDao();
        // Получаем весь список CafeSetup
        List<XMLEntity> cafeSetups = dao.loadAll("CafeSetup");
        for (XMLEntity cafeSetup : cafeSetups) {
            // A CafeSetup with no deliverySettings reference is skipped, because there is no
            // settings entity to load.
            if (!cafeSetup.hasProperty("deliverySettings")) {
                continue;
            }
            Guid deliverySettingsId = cafeSetup.getProperty("deliverySettings").getGuidValue();
            XMLEntity deliverySettings = dao.load(deliverySettingsId);
            // Only settings that lack the property are changed and saved, so a value someone has
            // already set is never reset to 7.
            if (!deliverySettings.hasProperty("timeLifeOfCourierRoutes")) {
                deliverySettings.createProperty("timeLifeOfCourierRoutes")
                    .setIntValue(7);
                dao.update(deliverySettings);
            }
        }
    }
}
