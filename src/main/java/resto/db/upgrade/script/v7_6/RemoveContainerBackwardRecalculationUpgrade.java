/*
 * Removes the backwardRecalculation property from every container of every Product and saves the
 * products that lost it. On a replicating RMS it then forces replication of products, the catalog
 * classes related to them, and users, stores and departments.
 */
package resto.db.upgrade.script.v7_6;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class RemoveContainerBackwardRecalculationUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        for (XMLEntity xmlProduct : getXmlDao().iterateAll("Product")) {
            XMLValue container = xmlProduct.tryGetProperty("containers");
            // Products without a containers property, or with a null one, are skipped.
            if (container == null || container.isNull()) {
                continue;
            }
            for (XMLValue xmlContainer : container.getCollectionValue()) {
                // tryDeleteProperty reports whether the property was present, so only products
                // that actually changed are written back.
                boolean wasDeleted = xmlContainer.tryDeleteProperty("backwardRecalculation");
                if (wasDeleted) {
                    getXmlDao().update(xmlProduct);
                }
            }
        }

        // Replication classes are marked whether or not any product changed.
        if (isReplicatingRMS()) {
            addForcedReplicationClass("Product");
            addForcedReplicationClass("ProductGroup");
            addForcedReplicationClass("AllergenGroup");
            addForcedReplicationClass("MeasureUnit");
            addForcedReplicationClass("CookingPlaceType");
            addForcedReplicationClass("CookingType");

            addForcedReplicationUserDependencies();

            addForcedReplicationClass("User");
            addForcedReplicationClass("Store");
            addForcedReplicationClass("Department");
            addForcedReplicationClass("SourceNature");
        }
    }
}
