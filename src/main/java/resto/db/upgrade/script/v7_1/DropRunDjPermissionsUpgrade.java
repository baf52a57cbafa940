/*
 * Calls the inherited removePermission with CAN_RUN_DJ on the collection of permission owners
 * given to updatePermissionOwners.
 */
package resto.db.upgrade.script.v7_1;

import java.util.Collection;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

public class DropRunDjPermissionsUpgrade extends PermissionUpgradeScript {

    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> entities) {
        removePermission(entities, "CAN_RUN_DJ");
    }
}
