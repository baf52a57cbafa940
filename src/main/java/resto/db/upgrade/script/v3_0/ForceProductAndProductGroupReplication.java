/*
 * Registers ProductGroup and Product for forced replication, but only when isChainOrStandaloneRMS
 * reports false.
 */
package resto.db.upgrade.script.v3_0;

import resto.db.upgrade.UpgradeScript;

public class ForceProductAndProductGroupReplication extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (!isChainOrStandaloneRMS()) {
            addForcedReplicationClass("ProductGroup");
            addForcedReplicationClass("Product");
        }
    }
}
