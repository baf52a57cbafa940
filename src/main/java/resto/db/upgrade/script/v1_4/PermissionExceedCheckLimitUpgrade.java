/*
 * Narrows the owners to a subset of all roles and adds one permission to them with the
 * PERMISSION_ALLOW value.
 */
package resto.db.upgrade.script.v1_4;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.script.PermissionUpgradeScript;

/** Обновление привилегий. Устанавливаем право {@code EXCEED_CHECK_LIMIT} у ролей с кодами MN0 и MN1. */
public class PermissionExceedCheckLimitUpgrade extends PermissionUpgradeScript {

	@Override protected void updatePermissionOwners(Collection<XMLEntity> entities) {
        addPermissions(entities, Collections.singleton("EXCEED_CHECK_LIMIT"), PERMISSION_ALLOW);
	}

    @Override protected Collection<XMLEntity> getPermissionOwnersForUpdate(XMLEntityDao dao) {
        // Lists.newArrayList copies the lazy filtered view into a list, so the filter runs only
        // once and the result can be iterated many times.
        return
            Lists.newArrayList(Iterables.filter(loadAllRoles(dao), entity -> {
                String code = entity.getProperty("code").getText();
                // The comparison ignores case, so codes such as mn0 or Mn1 also match. A null code
                // fails both checks, and that role is left out.
                return "MN0".equalsIgnoreCase(code) || "MN1".equalsIgnoreCase(code);
            }));
	}
}
