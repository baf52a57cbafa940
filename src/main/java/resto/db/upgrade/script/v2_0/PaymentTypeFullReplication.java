/*
 * Adds PaymentType and PaymentTypeDiscountConstraint to the forced replication classes.
 */
package resto.db.upgrade.script.v2_0;

import resto.db.upgrade.UpgradeScript;

public class PaymentTypeFullReplication extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        addForcedReplicationClass("PaymentType");
        addForcedReplicationClass("PaymentTypeDiscountConstraint");
    }
}
