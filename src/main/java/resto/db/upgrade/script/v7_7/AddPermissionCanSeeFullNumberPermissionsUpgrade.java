/*
 * Passes CAN_CHANGE_OPERATOR as the basic permission and CAN_SEE_FULL_NUMBER as the permission to
 * add to addPermissionsByBasicPermission, for the owners PermissionUpgradeScript supplies.
 */
package resto.db.upgrade.script.v7_7;

import com.google.common.collect.Lists;

import java.util.Collection;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

public class AddPermissionCanSeeFullNumberPermissionsUpgrade extends PermissionUpgradeScript {

    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> entities) {
        addPermissionsByBasicPermission(entities, "CAN_CHANGE_OPERATOR",
                Lists.newArrayList("CAN_SEE_FULL_NUMBER"));
    }
}
