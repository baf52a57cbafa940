/*
 * Renames the permission CAN_STORN_CLOSED_ORDERS_WITHOUT_WRITEOFF to
 * CAN_STORN_CLOSED_ORDERS_WITH_WRITEOFF on the permission owner entities the base class passes in.
 */
package resto.db.upgrade.script.v8_7;

import java.util.Collection;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

public class RenameCanStornClosedOrdersWithoutWriteoffPermissionUpgrade extends PermissionUpgradeScript{


    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> entities) {
        renamePermission(entities, "CAN_STORN_CLOSED_ORDERS_WITHOUT_WRITEOFF", "CAN_STORN_CLOSED_ORDERS_WITH_WRITEOFF");
    }
}
