/*
 * Resets the replication revision counter kept in the UocReplicationState singleton to -1 during
 * the database upgrade. The run stops early, logging the reason, on a chain server, when the
 * singleton is absent, or when it has no lastRevision property. Otherwise the property is changed
 * in memory and the whole entity is written back through the XML DAO.
 */
package resto.db.upgrade.script.v6_2;

import org.apache.log4j.Logger;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Сбрасывает property lastRevision у UocReplicationState в значение -1.
 */
public class ResetUocReplicationStateRevisionUpgrade extends UpgradeScript {

    private static final Logger LOG = Logger.getLogger(ResetUocReplicationStateRevisionUpgrade.class);

    @Override
    public void runUpgradeScript() throws Exception {
        if (isChain()) {
            LOG.info("Upgrade script can't be executed on Chain. Upgrade will be skipped.");
            return;
        }

        XMLEntityDao dao = getXmlDao();
        XMLEntity uocReplicationState = dao.tryLoadSingleton("UocReplicationState");
        if (uocReplicationState == null) {
            LOG.info("UocReplicationState not exists. Upgrade will be skipped.");
            return;
        }

        XMLValue lastRevision = uocReplicationState.tryGetProperty("lastRevision");
        if (lastRevision == null) {
            LOG.info("Property 'lastRevision' not exists for UocReplicationState. Upgrade will be skipped.");
            return;
        }

        lastRevision.setIntValue(-1);
        // The change to lastRevision exists only in memory until this update writes the entity
        // back.
        dao.update(uocReplicationState);
        LOG.info("Value of property 'lastRevision' for UocReplicationState was set to -1.");
    }

}
