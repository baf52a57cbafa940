/*
 * Adds a tinyint column isCustomerAuthorizedInIikoNet to AbstractDeliveryOrder when that table
 * exists, sets the column to 0 in every row, and then passes it to alterColumnIfExists with the
 * flag true. Databases without the table are left untouched.
 */
package resto.db.upgrade.script.v4_0;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddAbstractDeliveryOrderIsCustomerAuthorizedInIikoNetUpgrade extends UpgradeScript {

    private static final String TABLE = "AbstractDeliveryOrder";
    private static final String COLUMN = "isCustomerAuthorizedInIikoNet";

    private static final String QUERY_SET_DEFAULT_VALUE =
            "UPDATE AbstractDeliveryOrder SET " + COLUMN + " = 0";

    @Override
    public void runUpgradeScript() throws Exception {
        // the table may be missing in some databases
        if (!DBUtil.tableExists(getConnection(), TABLE))
            return;

        // The column is created nullable so that it can be added to a table that already holds
        // rows.
        if (!DBUtil.columnExists(getConnection(), TABLE, COLUMN)) {
            DBUtil.createNullableColumn(getConnection(), TABLE, COLUMN, "tinyint");
        }
        // This has no WHERE clause and runs even when the column already existed, so any earlier
        // values are overwritten with 0.
        DBUtil.execute(getConnection(), QUERY_SET_DEFAULT_VALUE);
        DBUtil.alterColumnIfExists(getConnection(), TABLE, COLUMN, "tinyint", true);
    }
}
