/*
 * Sets system to true on three predefined entities: the discount service group and the two
 * rounding products. Any of them absent from the database is skipped. On a replicating RMS,
 * Product and ProductGroup are then forced to replicate.
 */
package resto.db.upgrade.script.v7_7;

import java.util.Arrays;
import java.util.List;

import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;

public class AddSystemToPredefinedProductTreeEntitiesUpgrade extends UpgradeScript {

    /**
     * The ids are fixed and looked up one by one, so the order here is the order of loading and
     * updating.
     */
    private static final List<Guid> PREDEFINED_PRODUCT_TREE_ENTITY_IDS = Arrays.asList(
            PredefinedGuids.DISCOUNT_SERVICE_GROUP_GUID.getId(),
            PredefinedGuids.PRODUCT_ROUNDING_DOWN_GUID.getId(),
            PredefinedGuids.PRODUCT_ROUNDING_PRICE_PER_UNIT_GUID.getId());

    @Override
    public void runUpgradeScript() throws Exception {
        for (Guid guid : PREDEFINED_PRODUCT_TREE_ENTITY_IDS) {
            XMLEntity entity = getXmlDao().tryLoad(guid);
            if (entity != null) {
                // Update runs for each loaded entity, whatever getOrCreateProperty found.
                entity.getOrCreateProperty("system", property -> property.setBooleanValue(true));
                getXmlDao().update(entity);
            }
        }

        // Replication is marked even if none of the three entities was found.
        if (isReplicatingRMS()) {
            addForcedReplicationClass("Product");
            addForcedReplicationClass("ProductGroup");
        }
    }
}
