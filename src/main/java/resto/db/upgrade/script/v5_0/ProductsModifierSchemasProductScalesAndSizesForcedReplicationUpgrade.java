/*
 * On replicating installs, forces replication of ProductSize, ProductScale, ModifierSchema and
 * ProductTreeEntity; otherwise it returns at once without doing anything.
 */
package resto.db.upgrade.script.v5_0;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;

public class ProductsModifierSchemasProductScalesAndSizesForcedReplicationUpgrade extends UpgradeScript {
    /**
     * getId returns a fixed string that differs from the class name by a trailing 2, instead of
     * the default id.
     */
    @Override
    @NotNull
    public String getId() {
        return "ProductsModifierSchemasProductScalesAndSizesForcedReplicationUpgrade2";
    }

    @Override
    public void runUpgradeScript() throws Exception {
        if (!isReplicatingRMS()) {
            return;
        }

        addForcedReplicationClass("ProductSize");
        addForcedReplicationClass("ProductScale");
        addForcedReplicationClass("ModifierSchema");
        addForcedReplicationClass("ProductTreeEntity");
    }
}
