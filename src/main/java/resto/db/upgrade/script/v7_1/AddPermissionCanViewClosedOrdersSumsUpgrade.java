/*
 * Passes the permission owners to addPermissionsByBasicPermission, with CAN_VIEW_CLOSED_ORDERS as
 * the basic permission and CAN_VIEW_CLOSED_ORDERS_SUMS as the only permission to add.
 */
package resto.db.upgrade.script.v7_1;

import java.util.Collection;
import java.util.Collections;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

public class AddPermissionCanViewClosedOrdersSumsUpgrade extends PermissionUpgradeScript {

    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> entities) {
        addPermissionsByBasicPermission(entities, "CAN_VIEW_CLOSED_ORDERS", Collections.singleton("CAN_VIEW_CLOSED_ORDERS_SUMS"));
    }
}
