/*
 * Calls the inherited addPermissionsByBasicPermission with the owners it is given, naming
 * CAN_APPROVE_DELIVERY as the basic permission and CAN_SET_ACTUAL_DELIVERY_TIME as the single
 * permission to add.
 */
package resto.db.upgrade.script.v4_1;

import java.util.Collection;
import java.util.Collections;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

public class AddCanSetActualDeliveryTimePermissionUpgrade extends PermissionUpgradeScript {
    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> entities) {
        addPermissionsByBasicPermission(entities, "CAN_APPROVE_DELIVERY", Collections.singleton("CAN_SET_ACTUAL_DELIVERY_TIME"));
    }
}
