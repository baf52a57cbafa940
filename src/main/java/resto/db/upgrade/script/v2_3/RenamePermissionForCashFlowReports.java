/*
 * Grants CAN_VIEW_CASH_FLOW_REPORT to the same owners, using CAN_ACCESS_FINANCES as the basic
 * permission, and then removes the CAN_VIEW_CACH_FLOW_REPORT key from them; the grant runs before
 * the removal.
 */
package resto.db.upgrade.script.v2_3;

import com.google.common.collect.Lists;

import java.util.Collection;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

public class RenamePermissionForCashFlowReports extends PermissionUpgradeScript
{
    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> entities)
    {
        addPermissionsByBasicPermission(entities,
                "CAN_ACCESS_FINANCES",
                Lists.newArrayList(
                        "CAN_VIEW_CASH_FLOW_REPORT"));

        // убираем старое разрешение
        removePermission(entities, "CAN_VIEW_CACH_FLOW_REPORT");
    }
}
