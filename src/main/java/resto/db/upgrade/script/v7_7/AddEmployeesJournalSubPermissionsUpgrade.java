/*
 * Passes CAN_VIEW_EMPLOYEES_JOURNAL as the basic permission, and CAN_ACCESS_SCHEDULES and
 * CAN_ACCESS_ATTENDANCES as the permissions to add, to addPermissionsByBasicPermission.
 */
package resto.db.upgrade.script.v7_7;

import com.google.common.collect.Lists;

import java.util.Collection;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

public class AddEmployeesJournalSubPermissionsUpgrade extends PermissionUpgradeScript{

    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> entities) {
        addPermissionsByBasicPermission(entities, "CAN_VIEW_EMPLOYEES_JOURNAL",
            Lists.newArrayList("CAN_ACCESS_SCHEDULES", "CAN_ACCESS_ATTENDANCES"));
    }
}
