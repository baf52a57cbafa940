/*
 * Removes four permissions from the owners the base permission script passes to
 * updatePermissionOwners: import from R-keeper, export to StoreHouse, and the setup permission for
 * each of those two.
 */
package resto.db.upgrade.script.v8_4;

import java.util.Collection;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

/**
 * Удаляет разрешения по импорту из R-keeper, экспорту в Storehouse
 *
 *
 */
public class DeleteUcsPermissionsUpgrade extends PermissionUpgradeScript {
    public DeleteUcsPermissionsUpgrade() {
    }

    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> entities) {
        // Each permission is removed by its own call on the same collection.
        removePermission(entities, "CAN_IMPORT_FROM_R_KEEPER");

        removePermission(entities, "CAN_SETUP_IMPORT_FROM_R_KEEPER");

        removePermission(entities, "CAN_EXPORT_TO_STORE_HOUSE");

        removePermission(entities, "CAN_SETUP_EXPORT_TO_STORE_HOUSE");
    }
}
