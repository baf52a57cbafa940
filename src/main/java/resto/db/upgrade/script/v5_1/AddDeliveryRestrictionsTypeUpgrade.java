/*
 * Derives the new zonesMode setting of the DeliveryRestrictions singleton from whether a regions
 * map URL was configured, then saves the entity. On a replicating RMS it also registers the class
 * for forced replication, but it still updates the local entity.
 */
package resto.db.upgrade.script.v5_1;

import org.apache.commons.lang3.StringUtils;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Добавляем в настройки доставки новое поле.
 * По умолчанию значение = DO_NOT_USE, но если было заполнено значение поля "Координаты точек регионов" - то задаем MAP_POLYGONS
 */
public class AddDeliveryRestrictionsTypeUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("DeliveryRestrictions");
        }
        XMLEntityDao xmlDao = getXmlDao();
        final XMLEntity settings = xmlDao.tryLoadSingleton("DeliveryRestrictions");
        if (settings == null) {
            return;
        }

        XMLValue zonesModeProperty = settings.tryGetProperty("zonesMode");
        if (zonesModeProperty == null) {
            // An existing zonesMode is overwritten as well, so a rerun recomputes it from the URL.
            zonesModeProperty = settings.createProperty("zonesMode");
        }

        XMLValue mapUrlProperty = settings.tryGetProperty("deliveryRegionsMapUrl");
        // A missing property, a null value and blank text such as "  " all count as no map, giving
        // DO_NOT_USE.
        if (mapUrlProperty == null || mapUrlProperty.isNull() || StringUtils.isBlank(mapUrlProperty.getStringValue())) {
            zonesModeProperty.setStringValue("DO_NOT_USE");
        } else {
            zonesModeProperty.setStringValue("MAP_POLYGONS");
        }

        xmlDao.update(settings);
    }
}
