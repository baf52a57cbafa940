/*
 * Adds the CAN_INCREASE_AND_DISCOUNT_BY_CARD_NUMBER permission to roles that hold
 * CAN_INCREASE_AND_DISCOUNT_BY_GUEST_CARD, using the base script's addPermissionsByBasicPermission
 * helper.
 */
package resto.db.upgrade.script.v4_4;

import java.util.Collection;
import java.util.Collections;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

/**
 * Создает привилегию "Может повышать скидку и скидывать по номеру дисконтной карты"
 */
public class AddCanIncreaseAndDiscountByCardNumberPermissionUpgrade extends PermissionUpgradeScript {

    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> roles) {
        String newPermissionName = "CAN_INCREASE_AND_DISCOUNT_BY_CARD_NUMBER";
        String permissionName = "CAN_INCREASE_AND_DISCOUNT_BY_GUEST_CARD";
        // The basic permission decides which roles the helper matches, and the singleton set is
        // the only name it adds to them.
        addPermissionsByBasicPermission(roles, permissionName, Collections.singleton(newPermissionName));
    }

}
