/*
 * On replicating servers with a Customer table, queues Customer and its reference classes for
 * forced replication and resets Customer revisions.
 */
package resto.db.upgrade.script.v3_8;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class ForceCustomersReplicationUpgradeScript extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS() && DBUtil.tableExists(getConnection(), "Customer")) {
            addForcedReplicationClass("MarketingSource", true, false);
            addForcedReplicationClass("City", true, false);
            addForcedReplicationClass("Street", true, false);
            addForcedReplicationClass("Customer");
            // Rows with no lastModifyNode take the revision from DBVersion, and all others get
            // revision 1. The two conditions never overlap, so the order of the updates does not
            // matter.
            executeUpdate("update Customer set revision = db.revision from DBVersion db where lastModifyNode is null");
            executeUpdate("update Customer set revision = 1 where lastModifyNode is not null");
        }
    }
}
