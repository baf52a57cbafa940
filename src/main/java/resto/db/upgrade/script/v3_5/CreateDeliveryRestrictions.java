/*
 * Creates a DeliveryRestrictions entity and seeds its delivery duration and region map link from a
 * cafe setup's delivery settings. The minimum sum is set to 0, and every use-same flag and the
 * reject-on-geocoding-error flag are turned on. On replicating servers the class is then
 * registered for forced replication.
 */
package resto.db.upgrade.script.v3_5;

import java.util.List;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class CreateDeliveryRestrictions extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        // Получение длительности доставки по умолчанию и карты регионов из настроек доставки
        List<XMLEntity> cafeSetups = dao.loadAll("CafeSetup");
        // With no CafeSetup entities the loop body never runs, so no restrictions entity is
        // created, although the replication class is still registered below.
        for (XMLEntity cafeSetup : cafeSetups) {
            // The defaults of 60 minutes and no map link apply when the cafe setup has no delivery
            // settings, or when those settings lack either property.
            int defaultDeliveryDurationInMinutes = 60;
            String deliveryRegionsMapUrl = null;
            if (cafeSetup.hasProperty("deliverySettings")) {
                Guid deliverySettingsId = cafeSetup.getProperty("deliverySettings").getGuidValue();
                XMLEntity deliverySetting = dao.load(deliverySettingsId);
                if (deliverySetting.hasProperty("defaultDeliveryDurationInMinutes")) {
                    defaultDeliveryDurationInMinutes =
                            deliverySetting.getProperty("defaultDeliveryDurationInMinutes").getIntValue();
                }
                if (deliverySetting.hasProperty("deliveryRegionsMapUrl")) {
                    deliveryRegionsMapUrl = deliverySetting.getProperty("deliveryRegionsMapUrl").getStringValue();
                }
            }
            // The restrictions entity is created only while loadAll finds none of that type, so
            // this check is repeated for each cafe setup; the values read for a setup are unused
            // when the entity already exists.
            if (dao.loadAll("DeliveryRestrictions").isEmpty()) {
                XMLEntity entity = XMLEntity
                        .newEntity("DeliveryRestrictions", Guid.named("DeliveryRestrictions"));
                entity.createProperty("useSameMinSum").setBooleanValue(true);
                entity.createProperty("useSameWorkTimeInterval").setBooleanValue(true);
                entity.createProperty("useSameRestrictionsOnAllWeek").setBooleanValue(true);
                entity.createProperty("rejectOnGeocodingError").setBooleanValue(true);
                entity.createProperty("defaultMinSum").setIntValue(0);
                // deliveryRegionsMapUrl can still be null at this point, and it is passed through
                // as is.
                entity.createProperty("deliveryRegionsMapUrl").setStringValue(deliveryRegionsMapUrl);
                entity.createProperty("useSameDeliveryDuration").setBooleanValue(true);
                entity.createProperty("defaultDeliveryDurationInMinutes").setIntValue(defaultDeliveryDurationInMinutes);
                dao.save(entity);
            }
        }
        if (isReplicatingRMS()) {
            addForcedReplicationClass("DeliveryRestrictions");
        }
    }
}
