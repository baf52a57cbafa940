/*
 * Gives the DeliveryRestrictions singleton a trustLastCheck property initialized to true, removes
 * the frontTrustsCallCenterCheck flag, and saves the entity. On a replicating RMS it also marks
 * the class for forced replication.
 */
package resto.db.upgrade.script.v7_2;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class FixDeliveryRestrictionsTrustLastCheckUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("DeliveryRestrictions");
        }
        XMLEntityDao xmlDao = getXmlDao();
        XMLEntity settings = xmlDao.tryLoadSingleton("DeliveryRestrictions");
        if (settings == null) {
            return;
        }
        // The initializer is a fixed true; the old flag's value is never read, only removed below.
        settings.getOrCreateProperty("trustLastCheck", p -> p.setBooleanValue(true));
        XMLValue frontTrustsCallCenterCheckProperty = settings.tryGetProperty("frontTrustsCallCenterCheck");
        // Deletion is guarded by the non-null lookup, so settings without the old flag pass
        // straight to the update.
        if (frontTrustsCallCenterCheckProperty != null) {
            settings.deleteProperty("frontTrustsCallCenterCheck");
        }
        xmlDao.update(settings);
    }
}
