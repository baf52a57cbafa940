/*
 * Removes the CAN_VIEW_FRONT_CLIENT and CAN_EDIT_FRONT_CLIENT permissions from the given roles
 * using the base class's removePermission helper.
 */
package resto.db.upgrade.script.v8_5;

import java.util.Collection;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

public class DeleteFrontClientsPermissionsUpgrade extends PermissionUpgradeScript {
    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> roles) {
        removePermission(roles, "CAN_VIEW_FRONT_CLIENT");
        removePermission(roles, "CAN_EDIT_FRONT_CLIENT");

    }
}
