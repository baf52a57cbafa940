package resto.db.upgrade.script.v6_2;

import java.util.Collection;
import java.util.Collections;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

/**
 * Добавление разрешения на применение позиции доставки у сотрудника, с суммарной задолженностью
 * большей чем максимальная установленная.
 */
public class AddPermissionsCanApplyCourierIfDebtMoreMaximumUpgrade extends PermissionUpgradeScript {

    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> permissionOwners) {
        // Every owner that already holds CAN_APPROVE_DELIVERY also gets
        // CAN_APPLY_COURIER_IF_DEBT_MORE_MAXIMUM.
        addPermissionsByBasicPermission(
                permissionOwners,
                "CAN_APPROVE_DELIVERY",
                Collections.singleton("CAN_APPLY_COURIER_IF_DEBT_MORE_MAXIMUM")
        );
    }
}
