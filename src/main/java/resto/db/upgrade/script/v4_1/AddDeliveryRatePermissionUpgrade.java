/*
 * Passes D_MD as the basic permission and D_RATE as the one permission to add to the inherited
 * addPermissionsByBasicPermission, for the owners it is given.
 */
package resto.db.upgrade.script.v4_1;

import java.util.Collection;
import java.util.Collections;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

public class AddDeliveryRatePermissionUpgrade extends PermissionUpgradeScript {
    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> entities) {
        addPermissionsByBasicPermission(entities, "D_MD", Collections.singleton("D_RATE"));
    }
}
