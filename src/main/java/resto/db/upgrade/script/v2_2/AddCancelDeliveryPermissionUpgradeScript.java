/*
 * A permission upgrade script whose updatePermissionOwners hook has an empty body, so the entities
 * passed to it are left unchanged.
 */
package resto.db.upgrade.script.v2_2;

import java.util.Collection;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

public class AddCancelDeliveryPermissionUpgradeScript extends PermissionUpgradeScript {

    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> entities) {
    }

}
