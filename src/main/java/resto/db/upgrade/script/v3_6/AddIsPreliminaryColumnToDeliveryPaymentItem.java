/*
 * Adds a tinyint isPreliminary column to DeliveryPaymentItem, fills every row and then alters the
 * column. The script does nothing if the table is missing or the column already exists, so the
 * fill runs only once.
 */
package resto.db.upgrade.script.v3_6;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

public class AddIsPreliminaryColumnToDeliveryPaymentItem extends UpgradeScript {

    /**
     * ABS(isExternal - 1) inverts a 0/1 flag: isExternal 1 gives 0 and isExternal 0 gives 1. A
     * NULL isExternal yields NULL.
     */
    private static final String SET_PRELIMINARY_BY_EXTERNAL = "update DeliveryPaymentItem set isPreliminary = ABS(isExternal - 1)";
    private static final String SET_PRELIMINARY_TO_TRUE = "update DeliveryPaymentItem set isPreliminary = 1";

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "DeliveryPaymentItem"))
            return;
        if (!DBUtil.columnExists(getConnection(), "DeliveryPaymentItem", "isPreliminary")) {
            // The column is created nullable so that it can be added to a table that already has
            // rows, before any values are written.
            DBUtil.createNullableColumn(getConnection(), "DeliveryPaymentItem", "isPreliminary", "tinyint");

            if (DBUtil.columnExists(getConnection(), "DeliveryPaymentItem", "isExternal")) {
                // The inverted isExternal value is used when that column exists; otherwise every
                // row is set to 1.
                new QueryBuilder(SET_PRELIMINARY_BY_EXTERNAL).execute(getConnection());
            } else {
                new QueryBuilder(SET_PRELIMINARY_TO_TRUE).execute(getConnection());
            }

            // The alter runs only after all rows have received a value.
            DBUtil.alterColumnIfExists(getConnection(), "DeliveryPaymentItem", "isPreliminary", "tinyint", true);
        }
    }
}
