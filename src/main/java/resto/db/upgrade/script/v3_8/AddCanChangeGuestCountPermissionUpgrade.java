/*
 * Grants CAN_CHANGE_GUEST_COUNT by passing the entities, the existing permission CAN_HAVE_ORDERS
 * and a one-element set to the inherited addPermissionsByBasicPermission helper.
 */
package resto.db.upgrade.script.v3_8;

import java.util.Collection;
import java.util.Collections;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

public class AddCanChangeGuestCountPermissionUpgrade extends PermissionUpgradeScript {

    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> entities) {
        addPermissionsByBasicPermission(
                entities,
                "CAN_HAVE_ORDERS",
                Collections.singleton("CAN_CHANGE_GUEST_COUNT")
        );
    }

}
