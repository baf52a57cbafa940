/*
 * Adds CAN_VIEW_CLOSED_ORDERS_GUEST_INFO through the inherited permission helper, keyed on the
 * basic permission CAN_VIEW_CLOSED_ORDERS and passed as a list with one element.
 */
package resto.db.upgrade.script.v9_0;

import com.google.common.collect.Lists;

import java.util.Collection;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

public class AddCanViewClosedOrdersGuestInfoPermissionUpgrade extends PermissionUpgradeScript {

    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> users) {
        addPermissionsByBasicPermission(users, "CAN_VIEW_CLOSED_ORDERS", Lists.newArrayList(
                "CAN_VIEW_CLOSED_ORDERS_GUEST_INFO"
        ));
    }
}
