/*
 * Ensures the DeliveryRestrictions singleton has an orderTypesToAddDeliveryServiceCost property,
 * created with a null value, and saves it. On a replicating RMS it also marks that class for
 * forced replication.
 */
package resto.db.upgrade.script.v7_2;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class AddDeliveryRestrictionsOrderTypesToAddDeliveryServiceCostUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("DeliveryRestrictions");
        }
        XMLEntityDao xmlDao = getXmlDao();
        // A null result means no settings entity exists, so there is nothing to patch and the
        // script ends.
        XMLEntity settings = xmlDao.tryLoadSingleton("DeliveryRestrictions");
        if (settings == null) {
            return;
        }
        settings.getOrCreateProperty("orderTypesToAddDeliveryServiceCost", XMLValue::makeNull);
        xmlDao.update(settings);
    }
}
