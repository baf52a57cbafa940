/*
 * Renames the SynchroEntity property lastRecieveDate to lastReceiveDate, saving only entities that
 * were renamed.
 */
package resto.db.upgrade.script.v7_4;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class FixSynchroEntityLastReceiveTypoUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        for (XMLEntity entity : getXmlDao().loadAll("SynchroEntity")) {
            // Entities that already hold lastReceiveDate are skipped, so its value is never
            // replaced by the old property.
            if (entity.tryGetProperty("lastReceiveDate") != null) {
                continue;
            }
            XMLValue lastDateProperty = entity.tryGetProperty("lastRecieveDate");
            if (lastDateProperty != null) {
                lastDateProperty.rename("lastReceiveDate");
                getXmlDao().update(entity);
            }
        }
    }
}
