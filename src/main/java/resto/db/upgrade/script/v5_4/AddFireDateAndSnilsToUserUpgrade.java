/*
 * Sets fireDate and snils to null on every User and saves each one. A replicating RMS first forces
 * replication of User and its dependencies, then does the same local edit.
 */
package resto.db.upgrade.script.v5_4;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

/**
 * Добавление полей СНИЛС и дата увольнения у сотрудника
 */

public class AddFireDateAndSnilsToUserUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if(isReplicatingRMS()) {
            addForcedReplicationClass("User");
            addForcedReplicationUserDependencies();
        }

        final XMLEntityDao dao = getXmlDao();

        // Users are walked one at a time, and each is saved right after its change.
        for(XMLEntity user: dao.iterateAll("User")) {
            user.tryCreateProperty("fireDate").makeNull();
            user.tryCreateProperty("snils").makeNull();
            dao.update(user);
        }
    }
}
