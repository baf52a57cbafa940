/*
 * Ensures DeliveryTerminal has an int column for the average processing time, sets it to 60 for
 * every terminal, then alters the column with the true flag. Nothing happens when the table is
 * absent.
 */
package resto.db.upgrade.script.v2_4;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Добавляем поле - terminalSettings_averageDeliveryProcessingTimeInMinutes и устанавливаем дефолтное значение
 */
public class SetDefaultAverageDeliveryProcessingTime extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "DeliveryTerminal")) {
            return;
        }
        String columnName = "terminalSettings_averageDeliveryProcessingTimeInMinutes";
        if (!DBUtil.columnExists(getConnection(), "DeliveryTerminal", columnName)) {
            DBUtil.createNullableColumn(getConnection(), "DeliveryTerminal", columnName, "int");
        }
        // Overwrites every row, including terminals that already held a value when the column
        // existed before.
        DBUtil.execute(getConnection(),
                "update DeliveryTerminal set terminalSettings_averageDeliveryProcessingTimeInMinutes = 60");
        DBUtil.alterColumnIfExists(getConnection(), "DeliveryTerminal", columnName, "int", true);
    }
}
