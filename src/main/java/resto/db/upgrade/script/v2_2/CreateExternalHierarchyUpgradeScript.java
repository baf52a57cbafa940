/*
 * Creates the ExternalHierarchy singleton, with a name-derived Guid and an empty hierarchy
 * collection, unless one already exists.
 */
package resto.db.upgrade.script.v2_2;

import com.google.common.collect.Lists;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class CreateExternalHierarchyUpgradeScript extends UpgradeScript {

    @NotNull
    @Override
    public String getId() {
        // A fixed id replaces the base class's default id.
        return "CreateExternalHierarchyUpgradeScript2";
    }

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao xmlDao = getXmlDao();

        XMLEntity external = xmlDao.tryLoadSingleton("ExternalHierarchy");
        // Returning early keeps a rerun from creating a second singleton or resetting an existing
        // hierarchy.
        if (external != null) {
            return;
        }

        external = XMLEntity.newEntity("ExternalHierarchy", Guid.named("ExternalHierarchy"));

        // Starts as an empty list rather than a null property.
        external.createProperty("hierarchy").setCollectionValue(Lists.newArrayList());

        xmlDao.save(external);
    }
}
