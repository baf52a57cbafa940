/*
 * Gives each Department that has EGAIS connection settings an unsealUnmarkedWriteoffFromStore flag
 * set to false. Departments whose settings already have the flag are left alone, and only
 * departments that change are saved.
 */
package resto.db.upgrade.script.v8_5;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class AddEgaisSettingsUnsealUnmarkedWriteoffUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        // On a replicating RMS, Department is registered for forced replication before any
        // departments are edited.
        if (isReplicatingRMS()) {
            addForcedReplicationClass("Department");
        }
        for (XMLEntity department : getXmlDao().iterateAll("Department")) {
            XMLValue egaisConnectionsSettings = department.tryGetProperty("egaisConnectionsSettings");
            // A missing property and an explicit null value are both skipped, because neither has
            // a settings object to extend.
            if (egaisConnectionsSettings != null && !egaisConnectionsSettings.isNull()) {
                if (egaisConnectionsSettings.hasProperty("unsealUnmarkedWriteoffFromStore"))
                    continue;
                egaisConnectionsSettings.createProperty("unsealUnmarkedWriteoffFromStore").setBooleanValue(false);
                getXmlDao().update(department);
            }
        }
    }
}
