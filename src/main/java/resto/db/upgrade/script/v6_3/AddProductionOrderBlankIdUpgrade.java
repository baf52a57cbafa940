/*
 * Adds a GUID-typed orderBlankId column to the ProductionOrderDocument table through
 * createColumnIfNotExists when that table exists, and on a replicating RMS forces replication of
 * ProductionOrderBlank, Store and User together with the user dependencies.
 */
package resto.db.upgrade.script.v6_3;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddProductionOrderBlankIdUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (DBUtil.tableExists(getConnection(), "ProductionOrderDocument")) {
            DBUtil.createColumnIfNotExists(getConnection(), "ProductionOrderDocument", "orderBlankId",
                    DBUtil.getGuidTypeName(getConnection()));
        }

        if (isReplicatingRMS()) {
            addForcedReplicationClass("ProductionOrderBlank");
            addForcedReplicationClass("Store");
            addForcedReplicationClass("User");
            addForcedReplicationUserDependencies();
        }
    }
}
