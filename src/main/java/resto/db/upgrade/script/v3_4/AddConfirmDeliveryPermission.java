package resto.db.upgrade.script.v3_4;

import java.util.Collection;
import java.util.Collections;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

/**
 * Скрипт обновления, добавляющий права на подтверждение доставки (для всех пользователей, которые
 * могут согласовывать заказы на доставку)
 */
public class AddConfirmDeliveryPermission extends PermissionUpgradeScript {
    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> entities) {
        // Every user or role that holds CAN_APPROVE_DELIVERY also gets CAN_CONFIRM_DELIVERY.
        addPermissionsByBasicPermission(entities, "CAN_APPROVE_DELIVERY", Collections.singleton("CAN_CONFIRM_DELIVERY"));
    }
}
