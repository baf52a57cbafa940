/*
 * Marks ScheduleType for forced replication, but only when the server is replicating. Otherwise
 * nothing happens.
 */
package resto.db.upgrade.script.v3_8;

import resto.db.upgrade.UpgradeScript;

public class ForceScheduleTypeReplicationUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("ScheduleType");
        }
    }
}
