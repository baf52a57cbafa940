/*
 * Implements the PermissionUpgradeScript hook by naming one basic permission and one new
 * permission, and leaves matching owners and granting to the inherited
 * addPermissionsByBasicPermission.
 */
package resto.db.upgrade.script.v5_0;

import java.util.Collection;
import java.util.Collections;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

/**
 * Добавляет новое право CAN_EDIT_PROCESSED_PRODUCTIONORDER
 * имеющим CAN_ACCESS_PRODUCTIONORDER_CREATE
 */
public class AddCanEditProcessedProductionOrderUpgrade extends PermissionUpgradeScript {

  @Override
  protected void updatePermissionOwners(Collection<XMLEntity> permissionOwners) {
    final String permission = "CAN_ACCESS_PRODUCTIONORDER_CREATE";
    // A one-element set is enough here because exactly one permission is added.
    final Collection<String> newPermissions = Collections.singleton("CAN_EDIT_PROCESSED_PRODUCTIONORDER");
    addPermissionsByBasicPermission(permissionOwners, permission, newPermissions);
  }
}
