/*
 * Gives each stored RestaurantSection entity an empty adjacentSections collection where that
 * property is null. It loads every section through the XML DAO and saves back each one it changes.
 */
package resto.db.upgrade.script.v8_3;

import java.util.Collections;
import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

/**
 * Добавляет поле adjacentSections с пустым набором объектов для RestaurantSection.
 *
 */
public class RestaurantSectionAddAdjacentSectionsUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        List<XMLEntity> sections = dao.loadAll("RestaurantSection");
        for (XMLEntity section : sections) {
            // Only null properties are touched, so existing adjacency sets survive and a repeat
            // run changes nothing.
            if (section.isPropertyNull("adjacentSections")) {
                section.getOrCreateProperty("adjacentSections").setCollectionValue(Collections.emptySet());
                dao.update(section);
            }
        }
    }
}
