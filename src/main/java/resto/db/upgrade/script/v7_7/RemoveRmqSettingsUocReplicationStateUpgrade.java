/*
 * Strips the login, password, rmqNodes, queue and appId properties from the UocReplicationState
 * singleton, if it exists. It is saved only when at least one of them was present.
 */
package resto.db.upgrade.script.v7_7;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class RemoveRmqSettingsUocReplicationStateUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao xmlDao = getXmlDao();
        final XMLEntity uocReplicationState = xmlDao.tryLoadSingleton("UocReplicationState");
        // A missing singleton leaves nothing to do.
        if (uocReplicationState != null) {
            boolean update = uocReplicationState.tryDeleteProperty("login");
            // Using |= rather than || keeps every tryDeleteProperty call running, so all seven
            // properties are removed even after the first one reports true.
            update |= uocReplicationState.tryDeleteProperty("password");
            update |= uocReplicationState.tryDeleteProperty("rmqNodes");
            update |= uocReplicationState.tryDeleteProperty("queueIn");
            update |= uocReplicationState.tryDeleteProperty("queueReplyPrefix");
            update |= uocReplicationState.tryDeleteProperty("queueOut");
            update |= uocReplicationState.tryDeleteProperty("appId");
            if (update) {
                getXmlDao().update(uocReplicationState);
            }
        }
    }
}
