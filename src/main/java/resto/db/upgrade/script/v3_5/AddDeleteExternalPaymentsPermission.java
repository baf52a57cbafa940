/*
 * Calls the base helper with CAN_APPROVE_DELIVERY as the basic permission and
 * CAN_DELETE_EXTERNAL_PAYMENTS as the single permission to add to the given owners.
 */
package resto.db.upgrade.script.v3_5;

import java.util.Collection;
import java.util.Collections;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

public class AddDeleteExternalPaymentsPermission extends PermissionUpgradeScript {

    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> entities) {
        addPermissionsByBasicPermission(
                entities,
                "CAN_APPROVE_DELIVERY",
                Collections.singleton("CAN_DELETE_EXTERNAL_PAYMENTS"));
    }
}
