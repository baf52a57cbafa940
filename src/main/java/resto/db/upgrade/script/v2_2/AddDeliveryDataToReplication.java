/*
 * On a replicating RMS only, registers Street, Region, DeliveryCancelCause and Customer for forced
 * replication. It then sets the revision of every row of those types to one more than the
 * DBVersion revision.
 */
package resto.db.upgrade.script.v2_2;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;

public class AddDeliveryDataToReplication extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if(!isReplicatingRMS()) {
            return;
        }

        addForcedReplicationClass("Street");
        addForcedReplicationClass("Region");
        addForcedReplicationClass("DeliveryCancelCause");
        addForcedReplicationClass("Customer");

        executeUpdate("update Street set revision = v.revision + 1 from DBVersion v");
        executeUpdate("update Customer set revision = v.revision + 1 from DBVersion v");
        // Region and DeliveryCancelCause rows are in the shared entity table, so the update
        // filters them by type.
        executeUpdate("update entity set revision = v.revision + 1 from DBVersion v where type in ('DeliveryCancelCause', 'Region')");
    }

    @Override @NotNull
    public String getId() {
        // The id is the base id with the suffix Rerun.
        return super.getId() + "Rerun";
    }
}
