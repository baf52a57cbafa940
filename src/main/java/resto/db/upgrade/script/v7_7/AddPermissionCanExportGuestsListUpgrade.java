/*
 * Passes CAN_ACCESS_GUEST as the basic permission and CAN_EXPORT_GUESTS_LIST as the one permission
 * to add to addPermissionsByBasicPermission.
 */
package resto.db.upgrade.script.v7_7;

import com.google.common.collect.Lists;

import java.util.Collection;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

public class AddPermissionCanExportGuestsListUpgrade extends PermissionUpgradeScript {

    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> entities) {
        addPermissionsByBasicPermission(entities, "CAN_ACCESS_GUEST",
                Lists.newArrayList("CAN_EXPORT_GUESTS_LIST"));
    }
}
