/*
 * Adds CAN_VIEW_PERSONAL_SALARY_DATA to owners already holding CAN_EDIT_TIMETABLE, through the
 * base class's helper that adds permissions by a basic permission.
 */
package resto.db.upgrade.script.v2_5;

import java.util.Collection;
import java.util.Collections;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

public class AddCanViewPersonalSalaryDataPermissionUpgradeScript extends PermissionUpgradeScript {
    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> entities) {
        addPermissionsByBasicPermission(entities, "CAN_EDIT_TIMETABLE",
                Collections.singleton("CAN_VIEW_PERSONAL_SALARY_DATA"));
    }
}
