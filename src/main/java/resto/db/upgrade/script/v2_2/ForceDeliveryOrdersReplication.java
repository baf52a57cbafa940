/*
 * On a replicating RMS with a Delivery table, ensures Delivery has an int revision column and sets
 * every row's revision to the current DBVersion revision.
 */
package resto.db.upgrade.script.v2_2;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class ForceDeliveryOrdersReplication extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if(!isReplicatingRMS() || !DBUtil.tableExists(getConnection(), "Delivery")) {
            return;
        }

        DBUtil.createColumnIfNotExists(getConnection(), "Delivery", "revision", "int");
        // Sets revision equal to DBVersion.revision, not one more than it.
        executeUpdate("update Delivery set revision = db.revision from DBVersion db");
    }



}
