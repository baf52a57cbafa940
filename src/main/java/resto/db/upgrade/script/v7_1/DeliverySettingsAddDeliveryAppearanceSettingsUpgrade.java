/*
 * Creates the shared DeliveryAppearanceSettings entity under its predefined GUID with
 * enableSettings false and an empty appearanceSettings map, then points each CafeSetup's delivery
 * settings that lack appearanceSettings at it. If that entity already exists, the method returns
 * at once, so no delivery settings are linked on a rerun.
 */
package resto.db.upgrade.script.v7_1;

import com.google.common.collect.Maps;

import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

/**
 * Добавление настроек внешнего вида доставки.
 */
public class DeliverySettingsAddDeliveryAppearanceSettingsUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() {
        XMLEntityDao dao = getXmlDao();

        if (dao.tryLoad(PredefinedGuids.DELIVERY_APPEARANCE_SETTINGS.getId()) != null) {
            return;
        }

        XMLEntity appearanceSettings = XMLEntity.newEntity("DeliveryAppearanceSettings", PredefinedGuids.DELIVERY_APPEARANCE_SETTINGS.getId());
        if (!appearanceSettings.hasProperty("enableSettings")) {
            appearanceSettings.createProperty("enableSettings").setBooleanValue(false);
        }
        if (!appearanceSettings.hasProperty("appearanceSettings")) {
            appearanceSettings.createProperty("appearanceSettings").setMapValue(Maps.newHashMap());
        }
        // The entity is saved before the loop, so the references set below point to a stored
        // entity.
        dao.save(appearanceSettings);

        for (XMLEntity cafeSetup : dao.loadAll("CafeSetup")) {
            if (!cafeSetup.hasProperty("deliverySettings")) {
                continue;
            }

            XMLEntity deliverySetting = dao.load(cafeSetup.getProperty("deliverySettings").getGuidValue());
            // Delivery settings that already have appearanceSettings keep their value and are not
            // updated.
            if (!deliverySetting.hasProperty("appearanceSettings")) {
                deliverySetting.createProperty("appearanceSettings").setReferenceValue(appearanceSettings);
                dao.update(deliverySetting);
            }
        }
    }
}
