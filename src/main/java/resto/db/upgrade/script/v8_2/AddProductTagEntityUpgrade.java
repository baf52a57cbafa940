/*
 * Adds a null productTags property to every Product entity that lacks one and saves each of them.
 * When replicating, it forces replication of products and their dependencies.
 */
package resto.db.upgrade.script.v8_2;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;

public class AddProductTagEntityUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("Product");
            addForcedReplicationProductDependencies();
        }

        for (XMLEntity product : getXmlDao().iterateAll("Product")) {
            // This checks whether the property is present, not whether it is null, so an existing
            // productTags property is left as it is even when it holds null.
            if (product.containsProperty("productTags")) {
                continue;
            }

            product.createProperty("productTags").makeNull();
            getXmlDao().update(product);
        }
    }
}
