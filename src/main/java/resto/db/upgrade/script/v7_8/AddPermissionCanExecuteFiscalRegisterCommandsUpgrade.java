/*
 * Gives CAN_EXECUTE_FISCAL_REGISTER_COMMANDS to every owner of CAN_RECALCULATE_AND_X_REPORT, using
 * the base class helper that walks the processed permission owners.
 */
package resto.db.upgrade.script.v7_8;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

/**
 * Добавляет право CAN_EXECUTE_FISCAL_REGISTER_COMMANDS владельцам права CAN_RECALCULATE_AND_X_REPORT
 */
public class AddPermissionCanExecuteFiscalRegisterCommandsUpgrade extends PermissionUpgradeScript {

    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> processedEntities) {
        // The basic permission decides who receives the new one; the singleton set means exactly
        // one permission is added per owner.
        addPermissionsByBasicPermission(processedEntities,
                "CAN_RECALCULATE_AND_X_REPORT",
                Collections.singleton("CAN_EXECUTE_FISCAL_REGISTER_COMMANDS"));
    }

    @NotNull
    @Override
    public String getId() {
        // The id is a fixed string equal to the class name.
        return "AddPermissionCanExecuteFiscalRegisterCommandsUpgrade";
    }
}
