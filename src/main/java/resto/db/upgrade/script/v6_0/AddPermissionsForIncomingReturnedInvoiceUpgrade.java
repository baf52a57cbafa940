/*
 * Grants the new incoming-returned-invoice permissions based on existing invoice ones.
 * addPermissionsByBasicPermission is called once for each of the create, view and realization
 * invoice permissions, each time with a single matching returned-invoice permission to add to the
 * given entities.
 */
package resto.db.upgrade.script.v6_0;

import java.util.Collection;
import java.util.Collections;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

/**
 * Добавление новых разрешений для входящих возвратных накладных.
 *
 * Возвратные накладные получают пермишены от накладных.
 */
public class AddPermissionsForIncomingReturnedInvoiceUpgrade extends PermissionUpgradeScript
{
    @Override
    protected void updatePermissionOwners(final Collection<XMLEntity> entities)
    {
        addPermissionsByBasicPermission(entities, "CAN_ACCESS_INVOICE_CREATE",
            Collections.singleton("CAN_ACCESS_INCOMING_RETURNED_INV_CREATE"));

        addPermissionsByBasicPermission(entities, "CAN_ACCESS_INVOICE_VIEW",
            Collections.singleton("CAN_ACCESS_INCOMING_RETURNED_INV_VIEW"));

        addPermissionsByBasicPermission(entities, "CAN_ACCESS_INVOICE_REALIZATION",
            Collections.singleton("CAN_ACCESS_INCOMING_RETURNED_INV_REALIZATION"));
    }
}
