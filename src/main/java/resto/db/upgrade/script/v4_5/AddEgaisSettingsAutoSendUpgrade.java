/*
 * For each Department with non-null egaisConnectionsSettings, sets stopUpdatingTime to 08:00 and
 * autoSend to false when they are missing or empty, then saves the department. Replicating servers
 * also force Department replication. Departments without settings are untouched.
 */
package resto.db.upgrade.script.v4_5;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

/**
 * Заполняет поля stopUpdatingTime и autoSend в настройках подключения ЕГАИС отделений
 */
public class AddEgaisSettingsAutoSendUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if( isReplicatingRMS() ) {
            addForcedReplicationClass("Department");
        }

        for( XMLEntity department : getXmlDao().loadAll("Department") ) {
            XMLValue settings = department.tryGetProperty("egaisConnectionsSettings");
            if( settings != null && !settings.isNull() ) {

                // tryCreateProperty yields an existing or new value, so the checks work either
                // way; a set value such as 06:30 stays.
                XMLValue stopUpdatingTime = settings.tryCreateProperty("stopUpdatingTime");
                if ((stopUpdatingTime.isNull()) || (stopUpdatingTime.getText().isEmpty())) {
                    stopUpdatingTime.setStringValue("08:00");
                }

                XMLValue autoSend = settings.tryCreateProperty("autoSend");
                if ((autoSend.isNull()) || (autoSend.getText().isEmpty())) {
                    autoSend.setBooleanValue(false);
                }
                // The department is written back even when both fields already had values.
                getXmlDao().update(department);
            }
        }
    }
}
