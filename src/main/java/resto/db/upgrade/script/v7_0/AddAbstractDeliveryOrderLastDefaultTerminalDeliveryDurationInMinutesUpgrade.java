/*
 * Adds the lastDefaultTerminalDeliveryDurationInMinutes column to AbstractDeliveryOrder, returning
 * early when the table is absent or the column already exists, so repeated runs change nothing.
 */
package resto.db.upgrade.script.v7_0;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Добавление поля "lastDefaultTerminalDeliveryDurationInMinutes" в таблицу "AbstractDeliveryOrder" в случае его отсутствия.
 *
 */
public class AddAbstractDeliveryOrderLastDefaultTerminalDeliveryDurationInMinutesUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "AbstractDeliveryOrder")) {
            return;
        }

        if (DBUtil.columnExists(getConnection(), "AbstractDeliveryOrder", "lastDefaultTerminalDeliveryDurationInMinutes")) {
            return;
        }

        // The numeric type name is chosen from the open connection, so its precision follows the
        // database in use.
        DBUtil.createOrAlterColumn(getConnection(), "AbstractDeliveryOrder", "lastDefaultTerminalDeliveryDurationInMinutes", DBUtil.getNumericTypeWithPrecision(getConnection()), true);
    }
}
