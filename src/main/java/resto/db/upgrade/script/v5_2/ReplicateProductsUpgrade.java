/*
 * Queues the product-related entity classes for forced replication when RMS replication is on,
 * otherwise doing nothing. These include products, groups, allergens, units, cooking types and
 * places, users with their dependencies, stores, departments and source natures. getId returns a
 * fixed string as the identifier of this upgrade.
 */
package resto.db.upgrade.script.v5_2;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;

/**
 * Подтягиваем данные о продуктах и связанных объектах из центра
 */
public class ReplicateProductsUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            log().info("Requesting Products from chain");
            addForcedReplicationClass("Product");
            addForcedReplicationClass("ProductGroup");
            addForcedReplicationClass("AllergenGroup");
            addForcedReplicationClass("MeasureUnit");
            addForcedReplicationClass("CookingPlaceType");
            addForcedReplicationClass("CookingType");
            // User dependencies are added just before the User class itself.
            addForcedReplicationUserDependencies();
            addForcedReplicationClass("User");
            addForcedReplicationClass("Store");
            addForcedReplicationClass("Department");
            addForcedReplicationClass("SourceNature");
        }
    }

    /**
     * The identifier is a fixed string, so renaming or moving the class does not change it.
     */
    @Override
    public @NotNull String getId() {
        return "ReplicateProductsUpgrade";
    }
}
