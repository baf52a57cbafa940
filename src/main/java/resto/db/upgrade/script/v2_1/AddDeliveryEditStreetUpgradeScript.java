/*
 * Permission upgrade step whose updatePermissionOwners hook leaves the principals it receives as
 * they are.
 */
package resto.db.upgrade.script.v2_1;

import java.util.Collection;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

public class AddDeliveryEditStreetUpgradeScript extends PermissionUpgradeScript {
    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> principals) {
        // No permissions are added.
    }
}
