/*
 * Adds CAN_VIEW_PURCHASES_REPORTS to roles that already hold CAN_VIEW_STORE_REST, through the
 * addPermissionsByBasicPermission helper of the base permission script.
 */
package resto.db.upgrade.script.v4_4;

import java.util.Collection;
import java.util.Collections;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

/**
 * Добавляет привилегию CAN_VIEW_PURCHASES_REPORTS
 */
public class AddCanViewPurchasesReportsUpgrade extends PermissionUpgradeScript {

    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> roles) {
        String newPermissionName = "CAN_VIEW_PURCHASES_REPORTS";
        String permissionName = "CAN_VIEW_STORE_REST";
        // The helper matches roles by the first name and adds the one-element set to them.
        addPermissionsByBasicPermission(roles, permissionName, Collections.singleton(newPermissionName));
    }

}
