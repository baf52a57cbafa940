/*
 * Branches on the database role. A chain re-saves the predefined user from PredefinedGuids, a
 * replicating RMS requests roles, users and their dependencies again, and a standalone RMS only
 * logs.
 */
package resto.db.upgrade.script.v4_3;

import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class DisableIikoUserLocalizationUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();
        // The load runs before the branch, so the predefined user is loaded on every role even
        // though only the chain branch uses it.
        XMLEntity iikoUser = dao.load("User", PredefinedGuids.USER_IIKO.getId());
        if (isChain()) { // Если обновляется чейн

            // No property is changed before this call, so the entity is written back as loaded.
            dao.update(iikoUser);

        } else if (isReplicatingRMS()) { // Если обновляется реплицируемый RMS

            // Запрашиваем пользователей и роли вместе с зависимыми сущностями
            addForcedReplicationUserDependencies();
            addForcedReplicationClass("Role");
            addForcedReplicationClass("User");

        } else {
            log().debug("It is standalone RMS - nothing to do");
        }
    }
}
