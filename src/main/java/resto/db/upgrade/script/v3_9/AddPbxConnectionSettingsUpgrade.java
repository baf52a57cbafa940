/*
 * Adds three PBX connection properties to the pbxSettings of each CafeSetup when they are missing:
 * useSpecifiedRangeOfLocalPorts as false, natTraversalMethod as NONE, and
 * natTraversalServerAddress as an empty string. pbxSettings is nested inside the setup, so the
 * setup entity itself is saved, and only when at least one property was added.
 */
package resto.db.upgrade.script.v3_9;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Скрипты для приведения CafeSetup к формату GC 3.9.
 */
public class AddPbxConnectionSettingsUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();

        List<XMLEntity> cafeSetups = dao.loadAll("CafeSetup");
        for (XMLEntity cafeSetup : cafeSetups) {
            XMLValue pbxSettings = cafeSetup.tryGetProperty("pbxSettings");
            // A setup with no pbxSettings property, or one holding null, has nothing to extend.
            if (pbxSettings == null || pbxSettings.isNull())
                continue;

            // Records whether any property was added, so setups that are already complete are not
            // rewritten.
            boolean modified = false;

            if (!pbxSettings.hasProperty("useSpecifiedRangeOfLocalPorts")) {
                pbxSettings.createProperty("useSpecifiedRangeOfLocalPorts")
                        .setBooleanValue(false);
                modified = true;
            }

            if (!pbxSettings.hasProperty("natTraversalMethod")) {
                pbxSettings.createProperty("natTraversalMethod")
                        .setText("NONE");
                modified = true;
            }

            if (!pbxSettings.hasProperty("natTraversalServerAddress")) {
                pbxSettings.createProperty("natTraversalServerAddress")
                        .setStringValue("");
                modified = true;
            }

            if (modified)
                dao.update(cafeSetup);
        }
    }
}
