/*
 * Gives each level in the ExternalHierarchy singleton's hierarchy collection that has no id a
 * fresh Guid, then saves the singleton. When isReplicatingRMS holds, it also marks
 * ExternalHierarchy for forced replication.
 */
package resto.db.upgrade.script.v4_4;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class CreateExternalHierarchyLevelIdsUpgradeScript extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();
        final XMLEntity eh = dao.loadSingleton("ExternalHierarchy");
        for (XMLValue l : eh.getProperty("hierarchy").getCollectionValue()) {
            // Levels that already have an id keep it, so a rerun adds no new ids.
            if (!l.hasProperty("id")) {
                l.createProperty("id").setGuidValue(Guid.next());
            }
        }
        dao.update(eh);

        if (isReplicatingRMS()) {
            addForcedReplicationClass("ExternalHierarchy");
        }
    }
}
