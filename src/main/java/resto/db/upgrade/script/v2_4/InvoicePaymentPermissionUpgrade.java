/*
 * Relies on PermissionUpgradeScript to gather the permission owners and then hands them to
 * addPermissionsByBasicPermission. CAN_ACCESS_FINANCES is passed as the basic permission, together
 * with a one-element set of permissions to add.
 */
package resto.db.upgrade.script.v2_4;

import java.util.Collection;
import java.util.Collections;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

/**
 * Добавляет полномочие "CAN_ACCESS_INVOICE_PAYMENT" пользователям, имеющим полномочие "CAN_ACCESS_FINANCES".
 */
public class InvoicePaymentPermissionUpgrade extends PermissionUpgradeScript {
    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> entities) {
        addPermissionsByBasicPermission(entities, "CAN_ACCESS_FINANCES",
                Collections.singleton("CAN_ACCESS_INVOICE_PAYMENT"));
    }
}
