/*
 * Grants CAN_EDIT_SHARED_OLAP_REPORTS by calling the inherited addPermissionsByBasicPermission
 * with CAN_ACCESS_REPORTS as the basic permission.
 */
package resto.db.upgrade.script.v5_3;

import java.util.Collection;
import java.util.Collections;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

public class AddCanEditSharedOlapReportsUpgrade extends PermissionUpgradeScript
{
    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> permissionOwner)
    {
        // A singleton set is passed, so exactly one permission is added through this call.
        addPermissionsByBasicPermission(permissionOwner, "CAN_ACCESS_REPORTS",
            Collections.singleton("CAN_EDIT_SHARED_OLAP_REPORTS"));
    }
}
