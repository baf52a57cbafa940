/*
 * Loads every RestaurantSection entity and sets its orderItemsGrouping to the string GUESTS where
 * that property reads as null, then saves each section it changed.
 */
package resto.db.upgrade.script.v8_2;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class SetRestaurantSectionOrderItemsGroupingTypeUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        List<XMLEntity> sections = dao.loadAll("RestaurantSection");
        for (XMLEntity section : sections) {
            // Sections that already have a grouping value are skipped, so existing settings
            // survive a rerun.
            if (!section.isPropertyNull("orderItemsGrouping")) {
                continue;
            }

            section.createProperty("orderItemsGrouping").setStringValue("GUESTS");
            dao.update(section);
        }
    }
}
