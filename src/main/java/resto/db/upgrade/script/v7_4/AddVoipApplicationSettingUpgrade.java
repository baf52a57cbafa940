/*
 * For each CafeSetup that has non-null pbxSettings, adds voipApplication and transportProtocol
 * with fixed default texts when they are missing, and saves the entity only if something was
 * added.
 */
package resto.db.upgrade.script.v7_4;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class AddVoipApplicationSettingUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        List<XMLEntity> cafeSetups = dao.loadAll("CafeSetup");

        for (XMLEntity cafeSetup : cafeSetups) {
            XMLValue pbxSettings = cafeSetup.tryGetProperty("pbxSettings");
            if (pbxSettings == null || pbxSettings.isNull()) {
                continue;
            }

            // Existing values are never overwritten, and the flag avoids a save for setups that
            // already have both properties.
            boolean modified = false;
            if (!pbxSettings.hasProperty("voipApplication")) {
                pbxSettings.createProperty("voipApplication").setText("OZEKI");
                modified = true;
            }
            if (!pbxSettings.hasProperty("transportProtocol")) {
                pbxSettings.createProperty("transportProtocol").setText("NONE");
                modified = true;
            }
            if (modified) {
                dao.update(cafeSetup);
            }
        }
    }
}
