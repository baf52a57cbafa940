/*
 * On replicating RMS servers that have a Street table, queues Street for forced replication and
 * rewrites its revision numbers. Rows with a null lastModifyNode take the revision value from
 * DBVersion, and all other rows get revision 1. The two updates touch disjoint sets of rows, so
 * their order does not affect the result.
 */
package resto.db.upgrade.script.v3_2;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Принудительная репликация таблицы Street
 */
public class ForceStreetsReplication extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            if (DBUtil.tableExists(getConnection(), "Street")) {
                addForcedReplicationClass("Street");
                executeUpdate("update Street set revision = db.revision from DBVersion db where lastModifyNode is null");
                executeUpdate("update Street set revision = 1 where lastModifyNode is not null");
            }
        }
    }
}
