package resto.db.upgrade.script.v3_3;

import java.util.Collection;
import java.util.Collections;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

/**
 * Добавляет привилегию печати счета чужого стола всем, у кого есть привилегия доступа к чужим столам.
 */
public class AddCanPrintOthersTablesBillPermissionUpgradeScript extends PermissionUpgradeScript {

    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> permissionOwners) {
        // Anyone holding CAN_ACCESS_OTHERS_TABLES also gets CAN_PRINT_OTHERS_TABLES_BILL. Owners
        // without the basic permission are left as they are.
        addPermissionsByBasicPermission(permissionOwners, "CAN_ACCESS_OTHERS_TABLES", Collections.singleton("CAN_PRINT_OTHERS_TABLES_BILL"));
    }
}
