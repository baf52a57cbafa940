/*
 * Calls addPermissionsByBasicPermission on the given principals, with CAN_EDIT_DELIVERY as the
 * basic permission and a one-element set holding CAN_APPROVE_DELIVERY as the permissions to add.
 */
package resto.db.upgrade.script.v2_1;

import java.util.Collection;
import java.util.Collections;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

/**
 * Обновление, добавляющее новые права для управления доставками.
 */
public class AddManageDeliveryPermissionUpgradeScript extends PermissionUpgradeScript {
	@Override
	protected void updatePermissionOwners(Collection<XMLEntity> principals) {
		addPermissionsByBasicPermission(principals, "CAN_EDIT_DELIVERY",
				Collections.singleton("CAN_APPROVE_DELIVERY"));
	}
}
