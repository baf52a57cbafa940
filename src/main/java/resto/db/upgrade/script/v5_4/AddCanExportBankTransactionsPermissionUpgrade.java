package resto.db.upgrade.script.v5_4;

import java.util.Collection;
import java.util.Collections;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

/**
 * Добавляет право выгружать операции по банку для пользователей, которые имеют право просматривать вкладку финансы.
 */
public class AddCanExportBankTransactionsPermissionUpgrade extends PermissionUpgradeScript {

    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> owners) {
        // CAN_ACCESS_FINANCES is the basic permission that decides which owners are given
        // CAN_EXPORT_BANK_TRANSACTIONS.
        addPermissionsByBasicPermission(owners, "CAN_ACCESS_FINANCES", Collections.singleton("CAN_EXPORT_BANK_TRANSACTIONS"));
    }
}
