/*
 * Goes through the permission owners one by one, decodes each owner's permissions map, and grants
 * CAN_ENTER_FRACTIONAL_PRODUCT_AMOUNT with PERMISSION_ALLOW when either qualifying permission maps
 * to "ALLOW".
 */
package resto.db.upgrade.script.v5_0;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

/**
 * Добавляет новое право CAN_ENTER_FRACTIONAL_PRODUCT_AMOUNT
 * в ранее созданных ролях, имеющих право CAN_HAVE_ORDERS или CAN_ACCESS_OTHERS_TABLES
 */
public class AddCanEnterFractionalProductAmountPermissionUpgrade extends PermissionUpgradeScript {

  @Override
  protected void updatePermissionOwners(Collection<XMLEntity> permissionOwners) {
    for (XMLEntity entity : permissionOwners) {
      Map<String, String> permissionsMap = decodeMap(getPermissionsProperty(entity).getMapValue());
      // Calling equals on the literal makes a missing key, which yields null, count as not
      // allowed, so an owner without both entries is skipped.
      if ("ALLOW".equals(permissionsMap.get("CAN_HAVE_ORDERS")) || "ALLOW".equals(permissionsMap.get("CAN_ACCESS_OTHERS_TABLES"))) {
        // Each matching entity is passed alone as a singleton, so the grant reaches only that
        // owner.
        addPermissions(Collections.singleton(entity), Collections.singleton("CAN_ENTER_FRACTIONAL_PRODUCT_AMOUNT"), PERMISSION_ALLOW);
      }
    }
  }
}
