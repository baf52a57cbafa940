/*
 * Creates the UocReplicationState singleton under its predefined id when none exists yet. It
 * starts with lastRevision -1, an empty rmqNodes list, and null login, password and queue fields.
 * An existing singleton is left untouched, so a rerun changes nothing.
 */
package resto.db.upgrade.script.v6_0;

import com.google.common.collect.Lists;

import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

/**
 * Создание сущности UocReplicationState
 */
public class CreateUocReplicationStateUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();

        XMLEntity uocReplicationState = dao.tryLoadSingleton("UocReplicationState");

        if (uocReplicationState == null) {
            uocReplicationState = XMLEntity.newEntity("UocReplicationState", PredefinedGuids.UOC_REPLICATION_STATE.getId());
            uocReplicationState.createProperty("lastRevision").setIntValue(-1);
            uocReplicationState.createProperty("login").makeNull();
            uocReplicationState.createProperty("password").makeNull();
            // rmqNodes starts as an empty list rather than null.
            uocReplicationState.createProperty("rmqNodes").setCollectionValue(Lists.newArrayList());
            uocReplicationState.createProperty("queueIn").makeNull();
            uocReplicationState.createProperty("queueOut").makeNull();
            uocReplicationState.createProperty("queueReplyPrefix").makeNull();

            dao.save(uocReplicationState);
        }
    }
}
