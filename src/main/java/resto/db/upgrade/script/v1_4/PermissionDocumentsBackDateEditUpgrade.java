/*
 * Grants CAN_EDIT_BACKDATE_DOCUMENTS with the PERMISSION_ALLOW value. getPermissionOwnersForUpdate
 * selects every role, with no filtering, and updatePermissionOwners adds this single permission to
 * the entities it is given.
 */
package resto.db.upgrade.script.v1_4;

import java.util.Collection;
import java.util.Collections;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.script.PermissionUpgradeScript;

public class PermissionDocumentsBackDateEditUpgrade extends PermissionUpgradeScript {

	@Override protected void updatePermissionOwners(Collection<XMLEntity> entities) {
        addPermissions(entities, Collections.singleton("CAN_EDIT_BACKDATE_DOCUMENTS"), PERMISSION_ALLOW);
	}

    @Override protected Collection<XMLEntity> getPermissionOwnersForUpdate(XMLEntityDao dao) {
        return loadAllRoles(dao);
	}
}
