/*
 * Hooks into the updatePermissionOwners callback of PermissionUpgradeScript and passes all the
 * entities it receives to addPermissionsByBasicPermission.
 */
package resto.db.upgrade.script.v4_0;

import java.util.Collection;
import java.util.Collections;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

/**
 * Всем, у кого есть право CAN_ACCESS_ADMINISTRATION, добавляет право CAN_EDIT_ANNOUNCEMENTS.
 */
public class AddCanEditAnnouncementsPermissionUpgrade extends PermissionUpgradeScript {

    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> entities) {

        // The extra permissions are given as a one-element set, so exactly one permission is added
        // per matching owner.
        addPermissionsByBasicPermission(entities,
                "CAN_ACCESS_ADMINISTRATION",
                Collections.singleton("CAN_EDIT_ANNOUNCEMENTS"));
    }

}
