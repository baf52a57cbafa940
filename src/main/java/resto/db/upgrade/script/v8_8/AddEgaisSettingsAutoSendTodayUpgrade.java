/*
 * For each Department whose egaisConnectionsSettings property is present and non-null, ensures a
 * nested autoSendToday property exists with the value false, then saves that department.
 */
package resto.db.upgrade.script.v8_8;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

/**
 * Добавлена опция EgaisConnectionsSettings::autoSendToday
 */
public class AddEgaisSettingsAutoSendTodayUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {

        // Department is registered for forced replication before any department is changed.
        if (isReplicatingRMS()) {
            addForcedReplicationClass("Department");
        }
        for (XMLEntity department : getXmlDao().loadAll("Department")) {
            XMLValue egaisSettingsProperty = department.tryGetProperty("egaisConnectionsSettings");
            // Departments with no EGAIS settings, or with null settings, are neither changed nor
            // saved.
            if (egaisSettingsProperty != null && !egaisSettingsProperty.isNull()) {
                egaisSettingsProperty.getOrCreateProperty("autoSendToday", "false");
                // The department is saved even when autoSendToday already existed.
                getXmlDao().update(department);
            }
        }
    }
}
