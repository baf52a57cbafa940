/*
 * Adds a nullable datetime createdTime column to AbstractDeliveryOrder if it is missing, fills it
 * from deliveryDate, then alters the column with the true flag. The script stops at once when the
 * table is absent.
 */
package resto.db.upgrade.script.v2_4;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Сохраняем дату создания доставочного заказа в новое поле createdTime
 */
public class AddDeliveryOrderCreatedDateField extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "AbstractDeliveryOrder")) {
            return;
        }
        String newColName = "createdTime";
        if (!DBUtil.columnExists(getConnection(), "AbstractDeliveryOrder", newColName)) {
            DBUtil.createNullableColumn(getConnection(), "AbstractDeliveryOrder", newColName, "datetime");
        }
        // Overwrites createdTime on every row, including rows that already had a value when the
        // column existed before.
        DBUtil.execute(getConnection(), "update AbstractDeliveryOrder set createdTime = deliveryDate");
        DBUtil.alterColumnIfExists(getConnection(), "AbstractDeliveryOrder", newColName, " datetime", true);
    }
}
