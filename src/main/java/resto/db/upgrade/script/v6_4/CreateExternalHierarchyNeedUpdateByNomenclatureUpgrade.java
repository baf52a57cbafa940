/*
 * Makes sure every ExternalHierarchyProduct item in the hierarchy collection of the
 * ExternalHierarchy singleton has a needUpdateByNomenclature property, passing "true" to
 * getOrCreateProperty, and then saves the singleton.
 */
package resto.db.upgrade.script.v6_4;

import java.util.Objects;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class CreateExternalHierarchyNeedUpdateByNomenclatureUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao xmlDao = getXmlDao();

        XMLEntity externalHierarchy = xmlDao.loadSingleton("ExternalHierarchy");

        // Only items whose concrete class is ExternalHierarchyProduct are touched; all other
        // hierarchy items keep their properties.
        externalHierarchy.getProperty("hierarchy").getCollectionValue().stream()
                .filter(item -> Objects.equals(item.getConcreteClassName(), "ExternalHierarchyProduct"))
                .forEach(hierarchyProduct -> hierarchyProduct.getOrCreateProperty("needUpdateByNomenclature", "true"));

        xmlDao.update(externalHierarchy);

        // On a replicating RMS the updated hierarchy is also forced into replication.
        if (isReplicatingRMS())
            addForcedReplicationClass("ExternalHierarchy");
    }
}
