/*
 * Sets commodityMarkDelayedScan to false on each RestaurantSection entity where it is null. It
 * reads all sections through the XML DAO and saves back only the ones it filled in.
 */
package resto.db.upgrade.script.v8_3;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

/**
 *
 * Добавляет поле commodityMarkDelayedScan для RestaurantSection
 *
 */
public class SetRestaurantSectionCommodityMarkDelayedScanUpgrade extends UpgradeScript {

    public SetRestaurantSectionCommodityMarkDelayedScanUpgrade() {
    }

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        List<XMLEntity> sections = dao.loadAll("RestaurantSection");

        for (XMLEntity section : sections) {
            // Non-null values, true or false, are kept as they are; only missing flags get the
            // false default, so rerunning saves nothing.
            if (!section.isPropertyNull("commodityMarkDelayedScan"))
                continue;            
            section.createProperty("commodityMarkDelayedScan").setBooleanValue(false);
            dao.update(section);
        }
    }
}
