/*
 * Adds CAN_ASSIGN_COURIER_MYSELF through the inherited permission helper, keyed on the basic
 * permission CAN_DELIVERY_COURIER. The permission is passed as a set with one element.
 */
package resto.db.upgrade.script.v9_0;

import java.util.Collection;
import java.util.Collections;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

/**
 * Разрешено изменение курьера для доставки на себя
 */
public class AddPermissionCanAssignCourierMyself extends PermissionUpgradeScript {

    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> users) {
        addPermissionsByBasicPermission(users, "CAN_DELIVERY_COURIER",
                Collections.singleton("CAN_ASSIGN_COURIER_MYSELF"));
    }
}
