/*
 * Calls the inherited addPermissionsByBasicPermission with the owners it is given, naming
 * CAN_READ_MENU_ORDERS as the basic permission and CAN_PROCESS_MENU_ORDERS as the single
 * permission to add.
 */
package resto.db.upgrade.script.v4_1;

import java.util.Collection;
import java.util.Collections;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

public class AddCanProcessMenuOrdersPermissionUpgrade extends PermissionUpgradeScript {
    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> entities) {
        addPermissionsByBasicPermission(entities, "CAN_READ_MENU_ORDERS", Collections.singleton("CAN_PROCESS_MENU_ORDERS"));
    }
}
