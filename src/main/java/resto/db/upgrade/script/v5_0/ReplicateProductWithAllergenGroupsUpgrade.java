/*
 * On replicating installs, forces replication of Product together with allergen, measure and
 * cooking classes, then the user dependencies, User, Store, Department and SourceNature; on other
 * installs it does nothing.
 */
package resto.db.upgrade.script.v5_0;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;

public class ReplicateProductWithAllergenGroupsUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("Product");
            addForcedReplicationClass("AllergenGroup");
            addForcedReplicationClass("MeasureUnit");
            addForcedReplicationClass("CookingPlaceType");
            addForcedReplicationClass("CookingType");

            // User dependencies are added right before User itself, followed by Store and
            // Department.
            addForcedReplicationUserDependencies();
            addForcedReplicationClass("User");
            addForcedReplicationClass("Store");
            addForcedReplicationClass("Department");

            addForcedReplicationClass("SourceNature");
        }
    }

    /**
     * getId returns a fixed string equal to the class's simple name.
     */
    @NotNull
    @Override
    public String getId() {
        return "ReplicateProductWithAllergenGroupsUpgrade";
    }

}
