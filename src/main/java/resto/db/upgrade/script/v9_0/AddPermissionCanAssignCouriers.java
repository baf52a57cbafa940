/*
 * Adds CAN_ASSIGN_COURIERS through the inherited permission helper, keyed on the basic permission
 * CAN_APPROVE_DELIVERY and passed as a set with one element.
 */
package resto.db.upgrade.script.v9_0;

import java.util.Collection;
import java.util.Collections;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

/**
 * Разрешено назначение курьеров
 */
public class AddPermissionCanAssignCouriers extends PermissionUpgradeScript {

    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> users) {
        addPermissionsByBasicPermission(users, "CAN_APPROVE_DELIVERY",
                Collections.singleton("CAN_ASSIGN_COURIERS"));
    }
}
