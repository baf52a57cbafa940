/*
 * Adds a GUID-typed supplier column to ProductionOrderDocument when the column is missing, and on
 * a replicating server also marks ProductionOrderBlank for forced replication. The column step
 * runs on every server, replicating or not.
 */
package resto.db.upgrade.script.v4_4;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class ReplicateProductionBlanksWithSuppliersAndOrdersUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        DBUtil.createColumnIfNotExists(getConnection(), "ProductionOrderDocument", "supplier", DBUtil.getGuidTypeName(getConnection()));
        if (isReplicatingRMS()) {
            addForcedReplicationClass("ProductionOrderBlank");
        }
    }

    @Override
    public @NotNull String getId() {
        return "ReplicateProductionBlanksWithSuppliersAndOrdersUpgrade";
    }
}
