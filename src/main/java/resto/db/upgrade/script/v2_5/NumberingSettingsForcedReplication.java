/*
 * Registers DocumentNumberingSettings and DocumentNumberingState as forced-replication classes,
 * unconditionally and in that order.
 */
package resto.db.upgrade.script.v2_5;

import resto.db.upgrade.UpgradeScript;

@SuppressWarnings("unused")
public class NumberingSettingsForcedReplication extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        addForcedReplicationClass("DocumentNumberingSettings");
        addForcedReplicationClass("DocumentNumberingState");
    }
}
