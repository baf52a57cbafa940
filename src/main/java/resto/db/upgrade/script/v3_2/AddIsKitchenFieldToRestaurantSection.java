/*
 * Gives each RestaurantSection that lacks isKitchen an explicit value: true when a non-null
 * kitchenColor is present, false otherwise. Only sections that received the field are written
 * back, in one updateAll.
 */
package resto.db.upgrade.script.v3_2;

import com.google.common.collect.Lists;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class AddIsKitchenFieldToRestaurantSection extends UpgradeScript {
    private static final String RESTAURANT_SECTION_ENTITY_NAME = "RestaurantSection";

    private static final String IS_KITCHEN_FIELD_NAME = "isKitchen";
    private static final String KITCHEN_COLOR_FIELD_NAME = "kitchenColor";

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao xmlDao = getXmlDao();
        final List<XMLEntity> sections = xmlDao.loadAll(RESTAURANT_SECTION_ENTITY_NAME);

        final List<XMLEntity> updatedSections = Lists.newArrayList();
        for(XMLEntity section : sections) {
            // An existing isKitchen value is kept, so a second run finds nothing to update.
            if (section.containsProperty(IS_KITCHEN_FIELD_NAME)) {
                continue;
            }
            final XMLValue color = section.tryGetProperty(KITCHEN_COLOR_FIELD_NAME);
            // For example, a section with a kitchenColor becomes a kitchen, while one with the
            // property absent or null becomes a non-kitchen.
            section
                .createProperty(IS_KITCHEN_FIELD_NAME)
                .setBooleanValue(color != null && !color.isNull());
            updatedSections.add(section);
        }
        xmlDao.updateAll(updatedSections);
    }
}
