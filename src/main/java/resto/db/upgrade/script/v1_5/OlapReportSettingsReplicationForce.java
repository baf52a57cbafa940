/*
 * Registers OlapReportSetting with the base script's addForcedReplicationClass call.
 */
package resto.db.upgrade.script.v1_5;

import resto.db.upgrade.UpgradeScript;

public class OlapReportSettingsReplicationForce extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        addForcedReplicationClass("OlapReportSetting");
    }
}
