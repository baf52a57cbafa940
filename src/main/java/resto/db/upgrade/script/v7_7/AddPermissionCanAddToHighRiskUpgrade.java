/*
 * Passes CAN_ACCESS_GUEST as the basic permission and CAN_ADD_TO_HIGH_RISK as the single
 * permission to add to addPermissionsByBasicPermission, for the owners supplied by
 * PermissionUpgradeScript.
 */
package resto.db.upgrade.script.v7_7;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

public class AddPermissionCanAddToHighRiskUpgrade extends PermissionUpgradeScript {

    @NotNull
    @Override
    public String getId() {
        // The fixed id equals the class's simple name.
        return "AddPermissionCanAddToHighRiskUpgrade";
    }

    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> entities) {
        addPermissionsByBasicPermission(entities,
                "CAN_ACCESS_GUEST",
                Collections.singleton("CAN_ADD_TO_HIGH_RISK"));
    }
}
