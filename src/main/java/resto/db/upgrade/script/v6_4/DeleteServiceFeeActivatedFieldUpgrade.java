/*
 * Strips the "activated" property from every ServiceFee entity. tryDeleteProperty is used so that
 * entities without the property pass without error, and each entity is written back either way.
 */
package resto.db.upgrade.script.v6_4;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class DeleteServiceFeeActivatedFieldUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();
        final List<XMLEntity> entities = dao.loadAll("ServiceFee");
        for (XMLEntity entity : entities) {
            entity.tryDeleteProperty("activated");
            dao.update(entity);
        }
    }
}
