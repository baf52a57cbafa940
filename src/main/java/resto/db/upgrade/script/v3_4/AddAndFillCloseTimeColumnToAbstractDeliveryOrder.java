/*
 * Adds a datetime closeTime column to AbstractDeliveryOrder when it is absent, then copies
 * actualTime into it for every row. Nothing happens if the table or the actualTime column is
 * missing.
 */
package resto.db.upgrade.script.v3_4;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

/**
 * Создание колонки closeTime в AbstractDeliveryOrder и заполнение ее значениями actualTime.
 */
public class AddAndFillCloseTimeColumnToAbstractDeliveryOrder extends UpgradeScript {

    public static final String SET_CLOSE_TIME_TO_ADO = "update AbstractDeliveryOrder set closeTime = actualTime";

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "AbstractDeliveryOrder")
                || !DBUtil.columnExists(getConnection(), "AbstractDeliveryOrder", "actualTime")) {
            return;
        }

        if (!DBUtil.columnExists(getConnection(), "AbstractDeliveryOrder", "closeTime")) {
            DBUtil.createColumn(getConnection(), "AbstractDeliveryOrder", "closeTime", "datetime", true);
        }

        // The copy runs on every execution, also when closeTime already existed, so any stored
        // closeTime is overwritten with actualTime.
        new QueryBuilder(SET_CLOSE_TIME_TO_ADO).execute(getConnection());
    }
}
