/*
 * Replaces the boolean fastFoodMode property on each stored Group entity with a serviceMode text:
 * FAST_FOOD for true and TABLE_SERVICE for false. The old property is then deleted and the entity
 * saved. Groups without fastFoodMode are neither changed nor saved.
 */
package resto.db.upgrade.script.v1_4;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class UpdateGroupServiceMode extends UpgradeScript {

    private static final String FAST_FOOD_MODE_PROPERTY_NAME = "fastFoodMode";
    private static final String SERVICE_MODE_PROPERTY_NAME = "serviceMode";
    
    @Override
    public void runUpgradeScript() throws Exception {
        log().info("Converting property Group." + FAST_FOOD_MODE_PROPERTY_NAME
                + " to Group." + SERVICE_MODE_PROPERTY_NAME);

        XMLEntityDao dao = getXmlDao();
        List<XMLEntity> entities = dao.loadAll("Group", new String[]{});
        for(XMLEntity entity: entities) {
            if(entity.hasProperty(FAST_FOOD_MODE_PROPERTY_NAME)) {
                XMLValue fastFoodProperty = entity.getProperty(FAST_FOOD_MODE_PROPERTY_NAME);
                boolean fastFoodMode = fastFoodProperty.getBooleanValue();
                String serviceMode = fastFoodMode ? "FAST_FOOD" : "TABLE_SERVICE";
                entity.getOrCreateProperty(SERVICE_MODE_PROPERTY_NAME).setText(serviceMode);
                // Deleting the old property means a second run finds nothing to convert on this
                // group.
                entity.deleteProperty(FAST_FOOD_MODE_PROPERTY_NAME);
                dao.update(entity);
            }
        }
    }
}
