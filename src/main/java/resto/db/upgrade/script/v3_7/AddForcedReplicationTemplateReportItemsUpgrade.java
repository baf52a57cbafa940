package resto.db.upgrade.script.v3_7;

import resto.db.upgrade.UpgradeScript;

/**
 * Скрипт позволяет всегда реплицировать на всеобщие указанные объекты.
 */
public class AddForcedReplicationTemplateReportItemsUpgrade extends UpgradeScript
{
    
    /**
     * The class is registered for forced replication only on a replicating RMS; on other server
     * types nothing is changed.
     */
    @Override
    public void runUpgradeScript() throws Exception
    {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("TemplateReportItem");
        }
    }
}
