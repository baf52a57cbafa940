/*
 * Makes sure the stored DeliveryRestrictions singleton has an accountDeliveryServiceProduct
 * property and saves it, with XMLValue::makeNull passed to getOrCreateProperty as the initializer
 * for a created property; on a replicating RMS the class is first marked for forced replication.
 */
package resto.db.upgrade.script.v7_3;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class AddDeliveryRestrictionsAccountUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("DeliveryRestrictions");
        }

        XMLEntityDao xmlDao = getXmlDao();
        XMLEntity settings = xmlDao.tryLoadSingleton("DeliveryRestrictions");
        // The forced-replication mark is set before this check, so it stays in place even when no
        // singleton is stored and nothing is updated.
        if (settings == null) {
            return;
        }

        settings.getOrCreateProperty(
                "accountDeliveryServiceProduct",
                XMLValue::makeNull
        );

        xmlDao.update(settings);
    }
}
