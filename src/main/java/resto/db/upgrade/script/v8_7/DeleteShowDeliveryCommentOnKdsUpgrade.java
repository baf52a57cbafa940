/*
 * Removes the showDeliveryCommentOnKds property from each RestaurantSection entity that has it.
 */
package resto.db.upgrade.script.v8_7;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

/**
 * Удаляет настройку/свойство {@code showDeliveryCommentOnKds} из участков ресторана.
 */
public class DeleteShowDeliveryCommentOnKdsUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        final List<XMLEntity> sections = dao.loadAll("RestaurantSection");
        for (final XMLEntity section : sections) {
            if (section.hasProperty("showDeliveryCommentOnKds")){
                section.deleteProperty("showDeliveryCommentOnKds");
                // Only sections that actually had the property are written back; all other
                // sections are left as loaded.
                dao.update(section);
            }
        }
    }
}
