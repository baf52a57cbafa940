/*
 * A permission upgrade script with no effect: it returns an empty collection of permission owners,
 * and its update step does nothing with whatever it receives.
 */
package resto.db.upgrade.script.v2_4;

import java.util.ArrayList;
import java.util.Collection;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.script.PermissionUpgradeScript;

public class AddCanViewRegisterExtReportPermissionUpgradeScript extends PermissionUpgradeScript {
    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> entities) {
        // Вызов без операций
    }

    @Override
    protected Collection<XMLEntity> getPermissionOwnersForUpdate(XMLEntityDao dao) {
        return new ArrayList<>();
    }
}
