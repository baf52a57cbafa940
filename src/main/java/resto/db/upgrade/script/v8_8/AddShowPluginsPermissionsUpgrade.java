/*
 * Adds the permissions SHOW_ADMIN_PLUGINS, SHOW_PLUGINS_BUTTON and SHOW_USER_PLUGINS through the
 * inherited permission helper, keyed on the basic permission CAN_ACCESS_ADMINISTRATION.
 */
package resto.db.upgrade.script.v8_8;

import com.google.common.collect.Lists;

import java.util.Collection;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

public class AddShowPluginsPermissionsUpgrade extends PermissionUpgradeScript {

    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> users) {
        addPermissionsByBasicPermission(users, "CAN_ACCESS_ADMINISTRATION",
                Lists.newArrayList("SHOW_ADMIN_PLUGINS", "SHOW_PLUGINS_BUTTON", "SHOW_USER_PLUGINS"));
    }
}
