/*
 * Deletes every row of type Customer from the entity table, and does nothing when the table or its
 * type column does not exist.
 */
package resto.db.upgrade.script.v2_0.changeDeliveryAndReserveModels;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Обновление, удаляющее старых клиентов из таблицы entity.
 */
public class DeleteOldCustomers extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "entity") || !DBUtil.columnExists(getConnection(), "entity", "type"))
            return;
        DBUtil.execute(getConnection(), "delete from entity where type='Customer'");
    }
}
