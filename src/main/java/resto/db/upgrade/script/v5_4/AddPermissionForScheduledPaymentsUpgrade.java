package resto.db.upgrade.script.v5_4;

import java.util.Arrays;
import java.util.Collection;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

/**
 * Добавляются права на заявки на платеж и платежи по расписанию для пользователей с правом доступа к финансам.
 */
public class AddPermissionForScheduledPaymentsUpgrade extends PermissionUpgradeScript {
    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> owners) {
        // The five payment request and scheduled payment permissions are given to owners that hold
        // CAN_ACCESS_FINANCES.
        addPermissionsByBasicPermission(owners, "CAN_ACCESS_FINANCES", Arrays.asList(
                "CAN_EDIT_SCHEDULED_PAYMENTS_REQUEST", "CAN_VIEW_SCHEDULED_PAYMENTS_REQUEST",
                "CAN_EDIT_SCHEDULED_PAYMENTS", "CAN_VIEW_SCHEDULED_PAYMENTS", "CAN_VIEW_SCHEDULED_PAYMENTS_CHART"));
    }
}
