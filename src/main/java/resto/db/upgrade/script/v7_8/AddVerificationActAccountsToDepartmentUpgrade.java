/*
 * Gives every Department a verificationActAccountsFilter property whose accountList is null and
 * whose useAllLiabilitiesAccounts is false, then saves each department. On a replicating RMS
 * nothing is edited locally; the Department class is marked for forced replication instead.
 */
package resto.db.upgrade.script.v7_8;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class AddVerificationActAccountsToDepartmentUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // Replicating nodes return early, so departments are only rewritten where they are not
        // received through replication.
        if (isReplicatingRMS()) {
            addForcedReplicationClass("Department");
            return;
        }
        final XMLEntityDao dao = getXmlDao();

        List<XMLEntity> departments = dao.loadAll("Department");
        for (XMLEntity department : departments) {
            // The filter is fetched or created first, so its two nested properties are always
            // added under it.
            XMLValue verificationActAccountsFilter = department.getOrCreateProperty("verificationActAccountsFilter");
            verificationActAccountsFilter.getOrCreateProperty("accountList", XMLValue::makeNull);
            verificationActAccountsFilter.getOrCreateProperty("useAllLiabilitiesAccounts", p -> p.setBooleanValue(false));
            // Each department is saved on its own after its properties are filled.
            dao.update(department);
        }
    }
}
