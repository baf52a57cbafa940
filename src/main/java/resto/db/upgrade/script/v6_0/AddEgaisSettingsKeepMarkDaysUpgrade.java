/*
 * For each department that has EGAIS connection settings, adds markKeepDays with value 14 and a
 * null allowedTerminals entry on each connection, then saves the department. On a replicating RMS,
 * Department is first registered for forced replication.
 */
package resto.db.upgrade.script.v6_0;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class AddEgaisSettingsKeepMarkDaysUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("Department");
        }

        for (XMLEntity department : getXmlDao().loadAll("Department")) {
            XMLValue settings = department.tryGetProperty("egaisConnectionsSettings");

            // Departments without settings are skipped and not saved.
            if (settings == null || settings.isNull()) {
                continue;
            }

            settings.getOrCreateProperty("markKeepDays", "14");

            XMLValue connections = settings.getProperty("connections");

            if (connections.isNull()) {
                continue;
            }

            List<XMLValue> connectionsList = settings
                    .getProperty("connections")
                    .getCollectionValue();

            for (XMLValue connection : connectionsList) {
                // Passing XMLValue::makeNull as the initializer leaves a newly created
                // allowedTerminals entry null.
                connection.getOrCreateProperty("allowedTerminals", XMLValue::makeNull);
            }

            getXmlDao().update(department);
        }
    }
}
