/*
 * Adds CAN_CHANGE_WEIGHT through the inherited permission helper, keyed on the basic permission
 * CAN_OPEN_CAFE_SESSION, passing a list with one element.
 */
package resto.db.upgrade.script.v9_0;

import com.google.common.collect.Lists;

import java.util.Collection;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

public class AddCanChangeWeightPermissionUpgrade extends PermissionUpgradeScript {
    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> users) {
        addPermissionsByBasicPermission(users, "CAN_OPEN_CAFE_SESSION",
                Lists.newArrayList("CAN_CHANGE_WEIGHT"));
    }
}
