/*
 * Gives every User entity a licenseActivityType property set to null and saves each one back
 * through the XML DAO.
 */
package resto.db.upgrade.script.v7_6;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;

public class AddUserLicenseActivityTypeUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // On a replicating RMS, User and its dependencies are marked for forced replication before
        // the users are rewritten.
        if (isReplicatingRMS()) {
            addForcedReplicationClass("User");
            addForcedReplicationUserDependencies();
        }
        for (XMLEntity user : getXmlDao().iterateAll("User")) {
            user.createProperty("licenseActivityType").makeNull();
            getXmlDao().update(user);
        }
    }
}
