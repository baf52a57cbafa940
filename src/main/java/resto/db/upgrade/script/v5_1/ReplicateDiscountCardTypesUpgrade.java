/*
 * Registers the DiscountCardType and DiscountType classes for forced replication and changes no
 * stored data itself.
 */
package resto.db.upgrade.script.v5_1;

import resto.db.upgrade.UpgradeScript;

public class ReplicateDiscountCardTypesUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        addForcedReplicationClass("DiscountCardType");
        addForcedReplicationClass("DiscountType");
    }
}
