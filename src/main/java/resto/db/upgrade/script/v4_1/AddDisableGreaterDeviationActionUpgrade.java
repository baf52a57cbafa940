/*
 * Registers five classes through the inherited addForcedReplicationClass and changes no stored
 * data itself.
 */
package resto.db.upgrade.script.v4_1;

import resto.db.upgrade.UpgradeScript;

/**
 * Forces replication of users, roles and related classes.
 */
public class AddDisableGreaterDeviationActionUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        addForcedReplicationClass("User");
        // These four use the three-argument form with true and false, while User above uses the
        // one-argument form.
        addForcedReplicationClass("Role", true, false);
        addForcedReplicationClass("ClientPriceCategory", true, false);
        addForcedReplicationClass("Conception", true, false);
        addForcedReplicationClass("MedicalAnalysisType", true, false);
    }
}
