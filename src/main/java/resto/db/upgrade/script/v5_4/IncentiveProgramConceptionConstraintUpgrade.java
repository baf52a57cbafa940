/*
 * Clears the conceptions property on every IncentiveProgram and saves each one. On a replicating
 * RMS it also forces replication of User, its dependencies and IncentiveProgram before the same
 * edit.
 */
package resto.db.upgrade.script.v5_4;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

/**
 * Удаляет использованные в IncentiveProgram концепции
 */

public class IncentiveProgramConceptionConstraintUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();
        if (isReplicatingRMS()) {
            addForcedReplicationClass("User");
            addForcedReplicationUserDependencies();
            addForcedReplicationClass("IncentiveProgram");
        }

        for (XMLEntity xmlEntity : dao.loadAll("IncentiveProgram")) {
            // Every program is cleared, whether or not it had conceptions.
            xmlEntity.tryCreateProperty("conceptions").makeNull();
            dao.update(xmlEntity);
        }
    }
}
