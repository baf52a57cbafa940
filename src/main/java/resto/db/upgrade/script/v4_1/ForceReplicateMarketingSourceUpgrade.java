/*
 * On replicating servers only, registers MarketingSource as a forced replication class through the
 * single-argument overload of addForcedReplicationClass.
 */
package resto.db.upgrade.script.v4_1;

import resto.db.upgrade.UpgradeScript;

/**
 * Принудительно добавляет MarketingSource в список реплицируемых классов.
 */
public class ForceReplicateMarketingSourceUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("MarketingSource");
        }
    }
}
