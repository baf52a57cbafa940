/*
 * Grants CAN_VIEW_CASH_FLOW_REPORT and CAN_EDIT_CASH_FLOW_ARTICLES to permission owners, passing
 * CAN_ACCESS_FINANCES as the basic permission to addPermissionsByBasicPermission.
 */
package resto.db.upgrade.script.v2_3;

import com.google.common.collect.Lists;

import java.util.Collection;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

public class PermissionForCashFlowReports extends PermissionUpgradeScript
{
    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> entities)
    {
        addPermissionsByBasicPermission(entities,
                "CAN_ACCESS_FINANCES",
                Lists.newArrayList(
                        "CAN_VIEW_CASH_FLOW_REPORT",
                        "CAN_EDIT_CASH_FLOW_ARTICLES"));
    }

}
