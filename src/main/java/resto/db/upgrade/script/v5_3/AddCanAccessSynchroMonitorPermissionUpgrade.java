/*
 * Grants CAN_ACCESS_SYNCHRO_MONITOR by calling the inherited addPermissionsByBasicPermission with
 * CAN_ACCESS_ADMINISTRATION as the basic permission.
 */
package resto.db.upgrade.script.v5_3;

import java.util.Collection;
import java.util.Collections;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

public class AddCanAccessSynchroMonitorPermissionUpgrade extends PermissionUpgradeScript
{
    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> permissionOwners)
    {
        // The added permissions are passed as a one-element set, so only one new permission is
        // handled.
        addPermissionsByBasicPermission(permissionOwners,
            "CAN_ACCESS_ADMINISTRATION", Collections.singleton("CAN_ACCESS_SYNCHRO_MONITOR"));
    }
}
