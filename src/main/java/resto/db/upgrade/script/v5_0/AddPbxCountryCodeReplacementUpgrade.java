/*
 * Loads every CafeSetup entity. Where its pbxSettings node is present and non-null but has no
 * countryCodeReplacement child, it adds that child with empty text and saves the entity.
 */
package resto.db.upgrade.script.v5_0;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class AddPbxCountryCodeReplacementUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        // Добавление countryCodeReplacement в существующие pbxSettings
        List<XMLEntity> cafeSetups = dao.loadAll("CafeSetup");
        for (XMLEntity cafeSetup : cafeSetups) {
            XMLValue pbxSettings = cafeSetup.tryGetProperty("pbxSettings");
            // Setups without PBX settings are left alone; the empty branch only marks that case.
            if (pbxSettings == null || pbxSettings.isNull()) {
                // Нет pbxSettings
            } else if (!pbxSettings.hasProperty("countryCodeReplacement")) {
                pbxSettings.createProperty("countryCodeReplacement").setText("");
                // Only entities that actually gained the child are updated.
                dao.update(cafeSetup);
            }
        }
    }
}
