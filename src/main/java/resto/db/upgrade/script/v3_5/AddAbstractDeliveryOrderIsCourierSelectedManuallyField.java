/*
 * Adds an isCourierSelectedManually flag to AbstractDeliveryOrder and fills it from the courier
 * column: 1 where a courier is set and 0 where it is null. Once every row holds a value, the
 * column's definition is altered. If the table or the courier column is missing, nothing is
 * changed.
 */
package resto.db.upgrade.script.v3_5;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddAbstractDeliveryOrderIsCourierSelectedManuallyField extends UpgradeScript {
    private static final String TABLE = "AbstractDeliveryOrder";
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

        // Both fill queries filter on courier, so without that column the script stops before it
        // adds the new one.
        if (!DBUtil.columnExists(getConnection(), TABLE, "courier")) {
            return;
        }

        if (!DBUtil.columnExists(getConnection(), TABLE, COLUMN)) {
            DBUtil.createNullableColumn(getConnection(), TABLE, COLUMN, "tinyint");
        }

        // The two updates together cover every row, so afterwards each row holds 0 or 1; values
        // already in the column are overwritten on a rerun.
        DBUtil.execute(getConnection(), QUERY_COURIER_SELECTED);
        DBUtil.execute(getConnection(), QUERY_COURIER_NOT_SELECTED);
        // The alter runs only after both updates, so it applies to a column that has no null
        // values.
        DBUtil.alterColumnIfExists(getConnection(), TABLE, COLUMN, "tinyint", true);
    }
}
