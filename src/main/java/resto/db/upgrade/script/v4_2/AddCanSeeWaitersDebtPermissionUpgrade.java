/*
 * Hands the permission owners to addPermissionsByBasicPermission, with
 * CAN_VIEW_PERSONAL_SALARY_DATA as the basic permission and CAN_SEE_WAITERS_DEBT as the single
 * permission to add.
 */
package resto.db.upgrade.script.v4_2;

import java.util.Collection;
import java.util.Collections;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

/**
 * Добавляет право CAN_SEE_WAITERS_DEBT
 */
public class AddCanSeeWaitersDebtPermissionUpgrade extends PermissionUpgradeScript {

    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> entities) {
        addPermissionsByBasicPermission(entities, "CAN_VIEW_PERSONAL_SALARY_DATA", Collections.singleton("CAN_SEE_WAITERS_DEBT"));
    }
}
