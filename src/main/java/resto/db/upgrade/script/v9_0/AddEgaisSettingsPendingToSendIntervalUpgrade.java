/*
 * For each Department whose egaisConnectionsSettings is present and non-null, sets
 * pendingDocumentsSendIntervalMinutes to 32 when that nested property is missing or null. Only
 * departments that were changed are saved. On a replicating RMS, Department is first registered
 * for forced replication.
 */
package resto.db.upgrade.script.v9_0;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

/**
 * Добавлена опция EgaisConnectionsSettings::pendingDocumentsSendIntervalMinutes
 */
public class AddEgaisSettingsPendingToSendIntervalUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {

        if (isReplicatingRMS()) {
            addForcedReplicationClass("Department");
        }
        for (XMLEntity department : getXmlDao().iterateAll("Department")) {
            XMLValue egaisSettingsProperty = department.tryGetProperty("egaisConnectionsSettings");
            if (egaisSettingsProperty != null && !egaisSettingsProperty.isNull()) {
                XMLValue existingProperty = egaisSettingsProperty.tryGetProperty("pendingDocumentsSendIntervalMinutes");
                // A property that already holds any value, even one other than 32, is kept. Both a
                // missing property and a null-valued one end up as 32.
                if (existingProperty == null || existingProperty.isNull()) {
                    egaisSettingsProperty.getOrCreateProperty("pendingDocumentsSendIntervalMinutes").setIntValue(32);
                    getXmlDao().update(department);
                }
            }
        }
    }
}
