/*
 * Grants extra permissions to permission owners that already hold a related basic one:
 * CAN_ACCESS_INVENTORY brings CAN_ACCESS_MERCURY, CAN_CHANGE_PRICE_LISTS brings
 * CAN_VIEW_INDEPENDENT_PRICE_LIST, and CAN_EDIT_DELIVERY brings CAN_ACCESS_COURIER_LOCATION.
 */
package resto.db.upgrade.script.v7_5;

import java.util.Collection;
import java.util.Collections;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

public class AddTechnologistPlanPermissionsUpgrade extends PermissionUpgradeScript {

    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> entities) {
        addPermissionsByBasicPermission(entities, "CAN_ACCESS_INVENTORY", Collections.singleton("CAN_ACCESS_MERCURY"));
        addPermissionsByBasicPermission(entities, "CAN_CHANGE_PRICE_LISTS", Collections.singleton("CAN_VIEW_INDEPENDENT_PRICE_LIST"));
        addPermissionsByBasicPermission(entities, "CAN_EDIT_DELIVERY", Collections.singleton("CAN_ACCESS_COURIER_LOCATION"));
    }
}
