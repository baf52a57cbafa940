/*
 * On replicating servers only, registers OlapReportSetting as a forced replication class, passing
 * true and false as the two extra arguments of addForcedReplicationClass.
 */
package resto.db.upgrade.script.v4_1;

import resto.db.upgrade.UpgradeScript;

/**
 * Принудительно добавляет OlapReportSetting в список реплицируемых классов.
 */
public class StockOlapReportTypeForceUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("OlapReportSetting", true, false);
        }
    }
}
