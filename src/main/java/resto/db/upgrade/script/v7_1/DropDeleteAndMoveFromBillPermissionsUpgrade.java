package resto.db.upgrade.script.v7_1;

import java.util.Collection;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

/**
 * Удаляем права на удаление и перенос позиций заказа, выведенных на печать.
 */
public class DropDeleteAndMoveFromBillPermissionsUpgrade extends PermissionUpgradeScript {

    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> entities) {
        // Both permissions are taken from every owner.
        removePermission(entities, "CAN_DELETE_FROM_BILL");
        removePermission(entities, "CAN_MOVE_FROM_BILL");
    }
}
