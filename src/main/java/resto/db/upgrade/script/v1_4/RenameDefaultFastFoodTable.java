/*
 * Renames the defaultFastFoodTable property of each Group entity to defaultTable by renaming its
 * XML element in place, so the value and any child elements carry over unchanged. Groups without
 * the old property are not written.
 */
package resto.db.upgrade.script.v1_4;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class RenameDefaultFastFoodTable extends UpgradeScript {
    private static final String OLD_PROPERTY_NAME = "defaultFastFoodTable",
            NEW_PROPERTY_NAME = "defaultTable";

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        List<XMLEntity> entities = dao.loadAll("Group");
        for (XMLEntity entity : entities) {
            if (entity.hasProperty(OLD_PROPERTY_NAME)) {
                entity.getProperty(OLD_PROPERTY_NAME).getElement().setName(NEW_PROPERTY_NAME);
                dao.update(entity);
            }
        }
    }
}
