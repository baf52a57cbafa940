/*
 * Gives CAN_VIEW_AND_EDIT_PREPAY to the given roles through the base helper that adds permissions
 * based on a basic permission, here CAN_PROCESS_PREPAY.
 */
package resto.db.upgrade.script.v8_5;

import java.util.Collection;
import java.util.Collections;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

public class AddPermissionCanViewAndEditPrepayUpgrade extends PermissionUpgradeScript {
    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> roles) {
        this.addPermissionsByBasicPermission(roles, "CAN_PROCESS_PREPAY",
                Collections.singleton("CAN_VIEW_AND_EDIT_PREPAY"));
    }
}
