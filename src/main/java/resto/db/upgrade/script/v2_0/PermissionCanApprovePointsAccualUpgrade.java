/*
 * Passes CAN_AUTH_PAYMENT as the basic permission, together with a one-element set holding
 * CAN_APPROVE_POINTS_ACCURAL, to addPermissionsByBasicPermission for the given permission owners.
 */
package resto.db.upgrade.script.v2_0;

import java.util.Collection;
import java.util.Collections;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

public class PermissionCanApprovePointsAccualUpgrade extends PermissionUpgradeScript {
    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> entities) {
        addPermissionsByBasicPermission(entities, "CAN_AUTH_PAYMENT", Collections.singleton("CAN_APPROVE_POINTS_ACCURAL"));
    }
}
