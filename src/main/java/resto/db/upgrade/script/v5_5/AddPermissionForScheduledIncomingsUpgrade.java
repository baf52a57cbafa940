/*
 * Passes the permission owners to addPermissionsByBasicPermission with CAN_ACCESS_FINANCES as the
 * basic permission and the edit and view scheduled-incomings permissions as the ones to add.
 */
package resto.db.upgrade.script.v5_5;

import java.util.Arrays;
import java.util.Collection;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

public class AddPermissionForScheduledIncomingsUpgrade extends PermissionUpgradeScript {

  @Override
  protected void updatePermissionOwners(Collection<XMLEntity> entities) {
    addPermissionsByBasicPermission(entities, "CAN_ACCESS_FINANCES",
            Arrays.asList("CAN_EDIT_SCHEDULED_INCOMINGS",
                          "CAN_VIEW_SCHEDULED_INCOMINGS"));
  }
}
