/*
 * Ensures the Corporation singleton has a vatAccounting property by passing VAT_INCLUDED_IN_PRICE
 * to getOrCreateProperty, then saves it; without a Corporation the script logs and returns before
 * reaching the replication step.
 */
package resto.db.upgrade.script.v6_2;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.utils.log4j.RestoLogger;

public class SetVatAccountingUpgrade extends UpgradeScript {
    public static final RestoLogger LOG = RestoLogger.getLogger(SetVatAccountingUpgrade.class);
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        XMLEntity corporation = dao.tryLoadSingleton("Corporation");
        if (corporation == null) {
            LOG.info("Corporation not found, nothing to do");
            return;
        }

        corporation.getOrCreateProperty("vatAccounting", "VAT_INCLUDED_IN_PRICE");
        dao.update(corporation);

        // On a replicating RMS, Corporation is registered for forced replication only after the
        // entity has been saved.
        if (isReplicatingRMS()) {
            addForcedReplicationClass("Corporation");
        }
    }
}
