/*
 * Drops four customer-related columns from the Delivery table if that table exists. Each column is
 * dropped only when present, so a second run has nothing to do.
 */
package resto.db.upgrade.script.v2_0.changeDeliveryAndReserveModels;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Обновление, удаляющее ненужные поля из доставок.
 */
public class DeleteUnusedColumnsFromDeliveries extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "Delivery"))
            return;
        deleteDeliveryColumn("customer_addressCurrentId");
        deleteDeliveryColumn("customer_customer");
        deleteDeliveryColumn("customer_emailCurrentId");
        deleteDeliveryColumn("customer_phoneCurrentId");
    }

    /**
     * The existence check lets the script skip columns that are already gone instead of issuing a
     * drop for them.
     */
    private void deleteDeliveryColumn(String columnName) {
        if (DBUtil.columnExists(getConnection(), "Delivery", columnName))
            DBUtil.dropColumn(getConnection(), "Delivery", columnName);
    }
}
