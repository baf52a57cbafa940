/*
 * Plugs a single rule into the permission upgrade base class's owner hook: the basic storno
 * permission is used as the basis for adding its write-off variant.
 */
package resto.db.upgrade.script.v7_2;

import java.util.Collection;
import java.util.Collections;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

/**
 * Добавляет отдельное разрешение CAN_STORN_CLOSED_ORDERS_WITH_WRITEOFF
 * тем, у кого есть разрешение CAN_STORN_CLOSED_ORDERS.
 */
public class AddPermissionCanStornClosedOrderWithoutWriteoffUpgrade extends PermissionUpgradeScript {

    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> entities) {
        // The added set holds one permission; a larger collection would grant more permissions off
        // the same basis permission.
        addPermissionsByBasicPermission(entities,
                "CAN_STORN_CLOSED_ORDERS",
                Collections.singleton("CAN_STORN_CLOSED_ORDERS_WITH_WRITEOFF")
        );
    }
}
