/*
 * Deletes every TrnSaleReplicationState entity.
 */
package resto.db.upgrade.script.v7_7;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class DeleteTrnSaleReplicationStateUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao xmlDao = getXmlDao();
        final List<XMLEntity> entities = xmlDao.loadAll("TrnSaleReplicationState");
        // All entities are loaded into a list first, then deleted one at a time through the same
        // DAO.
        entities.forEach(xmlDao::delete);
    }
}
