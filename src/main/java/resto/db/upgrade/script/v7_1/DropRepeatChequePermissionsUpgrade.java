/*
 * Calls the inherited removePermission for CAN_REPEAT_CHEQUE on the permission owners passed to
 * updatePermissionOwners.
 */
package resto.db.upgrade.script.v7_1;

import java.util.Collection;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

/**
 * Удаляем право на повторную печать чека.
 */
public class DropRepeatChequePermissionsUpgrade extends PermissionUpgradeScript {

    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> entities) {
        removePermission(entities, "CAN_REPEAT_CHEQUE");
    }
}
