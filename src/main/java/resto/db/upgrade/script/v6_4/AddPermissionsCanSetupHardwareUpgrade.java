package resto.db.upgrade.script.v6_4;

import java.util.Collection;
import java.util.Collections;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

/**
 * Добавляет разрешение {@code CAN_SETUP_HARDWARE} для всех, у кого есть разрешение
 * {@code CAN_ACCESS_ADMINISTRATION}
 * <p>
 */
public class AddPermissionsCanSetupHardwareUpgrade extends PermissionUpgradeScript {

    @Override
    protected void updatePermissionOwners(final Collection<XMLEntity> owners) {
        // Only owners already holding CAN_ACCESS_ADMINISTRATION receive CAN_SETUP_HARDWARE.
        addPermissionsByBasicPermission(
                owners,
                "CAN_ACCESS_ADMINISTRATION",
                Collections.singleton("CAN_SETUP_HARDWARE")
        );
    }
}
