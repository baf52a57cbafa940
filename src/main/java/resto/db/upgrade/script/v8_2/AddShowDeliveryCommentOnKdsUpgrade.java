/*
 * Loads every RestaurantSection entity and sets showDeliveryCommentOnKds to false where that
 * property reads as null, saving each section it changes; sections that already have a value are
 * skipped.
 */
package resto.db.upgrade.script.v8_2;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class AddShowDeliveryCommentOnKdsUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        List<XMLEntity> sections = dao.loadAll("RestaurantSection");
        for (XMLEntity section : sections) {
            // The null check makes repeated runs harmless because values already present are never
            // overwritten.
            if (!section.isPropertyNull("showDeliveryCommentOnKds")) {
                continue;
            }

            section.createProperty("showDeliveryCommentOnKds").setBooleanValue(false);
            dao.update(section);
        }
    }
}
