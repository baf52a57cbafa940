/*
 * Loads every CafeSetup and, for each non-null pbxSettings node, adds keepAliveMode set to NONE
 * and keepAliveInterval set to 60 when they are missing. Values that are already there are kept.
 */
package resto.db.upgrade.script.v5_0;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class AddPbxKeepAliveModeUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        // Добавление keepAliveMode и keepAliveInterval в существующие pbxSettings
        List<XMLEntity> cafeSetups = dao.loadAll("CafeSetup");
        for (XMLEntity cafeSetup : cafeSetups) {
            XMLValue pbxSettings = cafeSetup.tryGetProperty("pbxSettings");
            if (pbxSettings == null || pbxSettings.isNull()) {
                // Нет pbxSettings
            } else {
                // The modified flag gathers both checks, so a setup missing one or both children
                // is saved once, and a setup that already has both is not saved.
                boolean modified = false;
                // Each check tests only whether the child is present, so an existing keepAliveMode
                // or keepAliveInterval is never overwritten.
                if (!pbxSettings.hasProperty("keepAliveMode")) {
                    pbxSettings.createProperty("keepAliveMode").setText("NONE");
                    modified = true;
                }
                if (!pbxSettings.hasProperty("keepAliveInterval")) {
                    pbxSettings.createProperty("keepAliveInterval").setIntValue(60);
                    modified = true;
                }
                if (modified) {
                    dao.update(cafeSetup);
                }
            }
        }
    }
}
