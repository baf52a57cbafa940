/*
 * Ensures every CafeSetup entity has a tapiSettings block with enabled, linesFilterRegex and
 * filterType entries. It gives them the defaults false, a regex pattern and "REGEX". Entries that
 * already exist are never overwritten. An entity is saved back only when at least one property was
 * created.
 */
package resto.db.upgrade.script.v5_2;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class AddTapiSettingsUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();

        final List<XMLEntity> cafeSetups = dao.loadAll("CafeSetup", new String[0]);
        for (final XMLEntity cafeSetup: cafeSetups) {
            // The flag tracks whether this entity gained any property, so unchanged setups cause
            // no database write.
            boolean modified = false;
            // tapiSettings = TAPI integration settings
            XMLValue tapiSettings = cafeSetup.tryGetProperty("tapiSettings");
            if (tapiSettings == null) {
                tapiSettings = cafeSetup.createProperty("tapiSettings");
                modified = true;
            }
            if (!tapiSettings.hasProperty("enabled")) {
                tapiSettings.createProperty("enabled").setBooleanValue(false);
                modified = true;
            }
            if (!tapiSettings.hasProperty("linesFilterRegex")) {
                tapiSettings.createProperty("linesFilterRegex").setStringValue("CO000(\\d+)");
                modified = true;
            }
            if (!tapiSettings.hasProperty("filterType")) {
                tapiSettings.createProperty("filterType").setText("REGEX");
                modified = true;
            }
            if (modified) {
                dao.update(cafeSetup);
            }
        }
    }
}
