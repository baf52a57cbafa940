/*
 * Sets replicationEnabled to true on every IikoNetSettings entity that already has that property,
 * updating each one in turn.
 */
package resto.db.upgrade.script.v3_0;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class EnableReplicationForIikoNetSettings extends UpgradeScript {

    /**
     * The constructor is protected and passes the class's own name to UpgradeScript.
     */
    protected EnableReplicationForIikoNetSettings() {
        super("EnableReplicationForIikoNetSettings");
    }

    @Override
    public void runUpgradeScript() throws Exception {

        XMLEntityDao dao = getXmlDao();

        List<XMLEntity> settings = dao.loadAll("IikoNetSettings");

        for (XMLEntity setting : settings) {
            XMLValue replicationEnabled = setting.tryGetProperty("replicationEnabled");
            // Settings without the property are skipped rather than given one, so only entities
            // that already carry the flag change.
            if(replicationEnabled == null) {
                continue;
            }
            replicationEnabled.setBooleanValue(true);
            dao.update(setting);
        }
    }
}
