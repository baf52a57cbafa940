/*
 * Calls addPermissionsByBasicPermission with CAN_ACCESS_SALES as the basic permission and a list
 * of eight permissions for cash operations, payments, journals, video and launching applications.
 * Owner selection is not overridden here, so the base class decides which entities arrive.
 */
package resto.db.upgrade.script.v1_4;

import com.google.common.collect.Lists;

import java.util.Collection;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

public class PermissionEventLogUpgrade extends PermissionUpgradeScript {

    @Override protected void updatePermissionOwners(Collection<XMLEntity> entities) {
        addPermissionsByBasicPermission(entities, "CAN_ACCESS_SALES", Lists.newArrayList(
                "CAN_ACCESS_TO_CASH_OPERATIONS",
                "CAN_ACCESS_TO_PAY_IN_OUT",
                "CAN_ACCESS_TO_PAYMENT_TYPES",
                "CAN_VIEW_DELETIONS_REASONS",
                "CAN_VIEW_LIVE_VIDEO",
                "CAN_VIEW_TRANSACTIONS_JOURNAL",
                "CAN_LAUNCH_FRONT_OFFICE",
                "CAN_LAUNCH_IIKO_DJ"
        ));
    }
}
