/*
 * Adds an isCourierSelectedManually flag to the Delivery table and fills it from the courier
 * column: 1 where a courier is set and 0 where it is null. Once every row has a value, the
 * column's definition is altered. If the table or the courier column is missing, nothing is
 * changed.
 */
package resto.db.upgrade.script.v3_5;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddDeliveryIsCourierSelectedManuallyField extends UpgradeScript {
    private static final String TABLE = "Delivery";
    private static final String COLUMN = "isCourierSelectedManually";
    private static final String QUERY_COURIER_SELECTED =
            String.format("update %s set %s = 1 where courier is not null", TABLE, COLUMN);
    private static final String QUERY_COURIER_NOT_SELECTED =
            String.format("update %s set %s = 0 where courier is null", TABLE, COLUMN);

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), TABLE)) {
            return;
        }

        // The fill queries depend on courier, so if it is absent the script stops before creating
        // the new column.
        if (!DBUtil.columnExists(getConnection(), TABLE, "courier")) {
            return;
        }

        if (!DBUtil.columnExists(getConnection(), TABLE, COLUMN)) {
            DBUtil.createNullableColumn(getConnection(), TABLE, COLUMN, "tinyint");
        }

        // Between them the two updates reach every row, and a rerun overwrites earlier values; the
        // alter below runs only once no row is null.
        DBUtil.execute(getConnection(), QUERY_COURIER_SELECTED);
        DBUtil.execute(getConnection(), QUERY_COURIER_NOT_SELECTED);
        DBUtil.alterColumnIfExists(getConnection(), TABLE, COLUMN, "tinyint", true);
    }
}
