/*
 * Grants CAN_UNSEAL_BOTTLE to permission owners that already hold CAN_HAVE_ORDERS, leaving the
 * matching and adding to the inherited addPermissionsByBasicPermission.
 */
package resto.db.upgrade.script.v4_5;

import java.util.Collection;
import java.util.Collections;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

/**
 * Добавляет разрешения CAN_UNSEAL_BOTTLE группам, 
 * у которых есть разрешение CAN_HAVE_ORDERS
 */
public class AddCanUnsealBottlePermissionUpgrade extends PermissionUpgradeScript {
    
    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> entities) {
        addPermissionsByBasicPermission(entities, "CAN_HAVE_ORDERS", Collections.singleton("CAN_UNSEAL_BOTTLE"));
    }
}
