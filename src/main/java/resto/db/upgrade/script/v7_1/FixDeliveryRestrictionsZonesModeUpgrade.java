/*
 * Fills zonesMode on the DeliveryRestrictions singleton when it is missing or null: MAP_POLYGONS
 * if deliveryRegionsMapUrl holds non-blank text, DO_NOT_USE otherwise. A missing singleton or an
 * already set zonesMode ends the run without a write.
 */
package resto.db.upgrade.script.v7_1;

import org.apache.commons.lang3.StringUtils;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Проставляем значение для zonesMode в случае, если оно еще не задано.
 */
public class FixDeliveryRestrictionsZonesModeUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        // This is requested before any early return, so replication is forced even when nothing is
        // changed.
        if (isReplicatingRMS()) {
            addForcedReplicationClass("DeliveryRestrictions");
        }

        XMLEntityDao xmlDao = getXmlDao();

        XMLEntity settings = xmlDao.tryLoadSingleton("DeliveryRestrictions");
        if (settings == null) {
            return;
        }

        XMLValue zonesModeProperty = settings.tryGetProperty("zonesMode");
        if (zonesModeProperty != null && !zonesModeProperty.isNull()) {
            return;
        }
        // An existing property with a null value is reused rather than created again.
        if (zonesModeProperty == null) {
            zonesModeProperty = settings.createProperty("zonesMode");
        }
        XMLValue mapUrlProperty = settings.tryGetProperty("deliveryRegionsMapUrl");
        // For example, a URL made only of spaces counts as blank and gives DO_NOT_USE.
        if (mapUrlProperty != null && !mapUrlProperty.isNull() && StringUtils.isNotBlank(mapUrlProperty.getStringValue())) {
            zonesModeProperty.setStringValue("MAP_POLYGONS");
        } else {
            zonesModeProperty.setStringValue("DO_NOT_USE");
        }
        xmlDao.update(settings);
    }
}
