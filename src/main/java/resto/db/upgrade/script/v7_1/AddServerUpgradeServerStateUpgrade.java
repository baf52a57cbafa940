/*
 * Makes sure the ServerUpgradeSettings and ServerUpgradeState entities exist under their
 * predefined GUIDs, creating each only when loading it by that GUID returns null, so existing
 * records are left unchanged.
 */
package resto.db.upgrade.script.v7_1;

import java.util.Date;

import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;

public class AddServerUpgradeServerStateUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntity settings = getXmlDao().tryLoad(PredefinedGuids.SERVER_UPGRADE_SETTINGS.getId());
        // One timestamp fills created and modified on both new entities, so they carry identical
        // dates.
        Date creationDate = new Date();
        if (settings == null) {
            settings = XMLEntity.newEntity("ServerUpgradeSettings", PredefinedGuids.SERVER_UPGRADE_SETTINGS.getId());
            settings.createProperty("created").setDateValue(creationDate);
            settings.createProperty("modified").setDateValue(creationDate);
            // downloads is created without a value.
            settings.createProperty("downloads");
            getXmlDao().save(settings);
        }

        XMLEntity state = getXmlDao().tryLoad(PredefinedGuids.SERVER_UPGRADE_STATE.getId());
        if (state == null) {
            state = XMLEntity.newEntity("ServerUpgradeState", PredefinedGuids.SERVER_UPGRADE_STATE.getId());
            state.createProperty("created").setDateValue(creationDate);
            state.createProperty("modified").setDateValue(creationDate);
            // A newly created state starts with status IDLE.
            state.createProperty("status").setStringValue("IDLE");
            getXmlDao().save(state);
        }
    }
}
