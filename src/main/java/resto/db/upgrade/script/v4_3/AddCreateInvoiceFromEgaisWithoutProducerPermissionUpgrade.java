/*
 * Passes CAN_ACCESS_INVOICE_CREATE as the basic permission and a one-element set holding
 * CAN_CREATE_INVOICE_FROM_EGAIS_WITHOUT_PRODUCER to the base class helper
 * addPermissionsByBasicPermission, for the given permission owners.
 */
package resto.db.upgrade.script.v4_3;

import java.util.Collection;
import java.util.Collections;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

public class AddCreateInvoiceFromEgaisWithoutProducerPermissionUpgrade extends PermissionUpgradeScript {
    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> entities) {
        addPermissionsByBasicPermission(
                entities,
                "CAN_ACCESS_INVOICE_CREATE",
                Collections.singleton("CAN_CREATE_INVOICE_FROM_EGAIS_WITHOUT_PRODUCER")
        );
    }
}
