/*
 * Loads the delivery settings entity referenced by each CafeSetup and adds
 * beepOnDeliveriesUpdate=true wherever that property is missing. Values already set are kept.
 */
package resto.db.upgrade.script.v3_7;

import java.util.List;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

/**
 * Добавляет в настройки доставки поддержку опции, которая включает звуковое оповещение
 * при появлении новых доставок. По умолчанию опция включена.
 */
public class AddDeliverySettingsBeepOnDeliveriesUpdateOption extends UpgradeScript
{
    
    @Override
    public void runUpgradeScript() throws Exception
    {
        XMLEntityDao dao = getXmlDao();
        // Получаем весь список CafeSetup
        List<XMLEntity> cafeSetups = dao.loadAll("CafeSetup");
        for (XMLEntity cafeSetup : cafeSetups) {
            // A CafeSetup with no deliverySettings reference has no settings entity to change and
            // is skipped.
            if (!cafeSetup.hasProperty("deliverySettings")) {
                continue;
            }
            Guid deliverySettingsId = cafeSetup.getProperty("deliverySettings").getGuidValue();
            XMLEntity deliverySettings = dao.load(deliverySettingsId);
            // Only settings that lack the property are changed and written back, so an earlier
            // value, including false, survives a rerun.
            if (!deliverySettings.hasProperty("beepOnDeliveriesUpdate")) {
                deliverySettings.createProperty("beepOnDeliveriesUpdate")
                    .setBooleanValue(true);
                dao.update(deliverySettings);
            }
        }
    }
}
