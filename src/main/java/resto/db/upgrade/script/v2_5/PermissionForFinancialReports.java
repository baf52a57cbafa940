/*
 * Adds the P&L, balance sheet and OLAP transactions report permissions to owners holding
 * CAN_ACCESS_FINANCES, through the base class helper that adds permissions by a basic permission.
 */
package resto.db.upgrade.script.v2_5;

import com.google.common.collect.Lists;

import java.util.Collection;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

public class PermissionForFinancialReports extends PermissionUpgradeScript {
    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> entities) {
        addPermissionsByBasicPermission(entities, "CAN_ACCESS_FINANCES",
                Lists.newArrayList(
                        "CAN_VIEW_PANDL_REPORT",
                        "CAN_VIEW_BALANCE_SHEET_REPORT",
                        "CAN_VIEW_OLAP_TRANSACTIONS_REPORT"
                )
        );
    }
}
