/*
 * Grants CAN_CLOCK_OUT_WITH_DEBT through addPermissionsByBasicPermission, passing
 * CAN_CLOSE_SESSION as the basic permission it works from.
 */
package resto.db.upgrade.script.v6_2;

import java.util.Collection;
import java.util.Collections;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

/**
 * Добавление разрешения на закрытие кассовой смены,  если есть долги у сотрудников
 */
public class AddPermissionsCanClockOutWithDebtUpgrade extends PermissionUpgradeScript {

    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> permissionOwners) {
        addPermissionsByBasicPermission(
                permissionOwners,
                "CAN_CLOSE_SESSION",
                Collections.singleton("CAN_CLOCK_OUT_WITH_DEBT")
        );
    }
}
