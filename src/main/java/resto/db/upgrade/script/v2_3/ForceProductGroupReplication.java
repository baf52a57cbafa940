/*
 * Registers ProductGroup for forced replication, but only on databases that are neither chain nor
 * standalone RMS; on those databases nothing happens.
 */
package resto.db.upgrade.script.v2_3;

import resto.db.upgrade.UpgradeScript;

public class ForceProductGroupReplication extends UpgradeScript
{
    @Override
    public void runUpgradeScript() throws Exception
    {
        if(!isChainOrStandaloneRMS())
        {
            addForcedReplicationClass("ProductGroup");
        }
    }
}
