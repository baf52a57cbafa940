/*
 * Grants two kitchen display permissions, CAN_VIEW_KITCHEN_DISPLAY and CAN_EDIT_KITCHEN_SETTINGS,
 * with the value ALLOW to the permission owners the PermissionUpgradeScript base hands in.
 */
package resto.db.upgrade.script.v7_6;

import com.google.common.collect.Lists;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

public class AddPermissionsToViewAndEditKitchenDisplayUpgrade extends PermissionUpgradeScript {

    @Override
    @NotNull
    public String getId() {
        // The fixed id ends in 2, so it does not match the class name.
        return "AddPermissionsToViewAndEditKitchenDisplayUpgrade2";
    }

    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> entities) {
        addPermissions(entities,
                Lists.newArrayList("CAN_VIEW_KITCHEN_DISPLAY", "CAN_EDIT_KITCHEN_SETTINGS"),
                "ALLOW");
    }
}
