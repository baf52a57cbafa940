/*
 * Adds the CAN_CREATE_DOCUMENTS_OUT_OF_INVENTORY_DAY permission with the PERMISSION_ALLOW value to
 * the permission owner entities passed to updatePermissionOwners.
 */
package resto.db.upgrade.script.v2_2;

import java.util.Collection;
import java.util.Collections;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

public class AddCanCreateDocumentsOutOfInventoryDayPermissionUpgradeScript extends PermissionUpgradeScript {

    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> entities) {
        addPermissions(entities, Collections.singleton("CAN_CREATE_DOCUMENTS_OUT_OF_INVENTORY_DAY"), PERMISSION_ALLOW);
    }

}
