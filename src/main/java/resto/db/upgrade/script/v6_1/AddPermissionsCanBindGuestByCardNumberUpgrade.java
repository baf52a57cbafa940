/*
 * Grants CAN_BIND_GUEST_BY_CARD_NUMBER through the base class's addPermissionsByBasicPermission,
 * keyed on the existing CAN_INCREASE_AND_DISCOUNT_BY_GUEST_CARD permission.
 */
package resto.db.upgrade.script.v6_1;

import java.util.Collection;
import java.util.Collections;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

public class AddPermissionsCanBindGuestByCardNumberUpgrade extends PermissionUpgradeScript {
    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> permissionOwners) {
        addPermissionsByBasicPermission(permissionOwners,
                "CAN_INCREASE_AND_DISCOUNT_BY_GUEST_CARD", Collections.singleton("CAN_BIND_GUEST_BY_CARD_NUMBER"));
    }
}
