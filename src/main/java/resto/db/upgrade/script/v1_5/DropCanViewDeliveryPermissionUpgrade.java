/*
 * Removes the CAN_VIEW_DELIVERY permission from the permission-owning entities that the
 * PermissionUpgradeScript base class passes in.
 */
package resto.db.upgrade.script.v1_5;

import java.util.Collection;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

public class DropCanViewDeliveryPermissionUpgrade extends PermissionUpgradeScript {

    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> entities) {
        removePermission(entities, "CAN_VIEW_DELIVERY");
    }
}
