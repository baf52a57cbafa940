/*
 * Adds a tinyint column isCustomerAuthorizedInIikoNet to the Delivery table when that table
 * exists, sets it to 0 in every row, and then calls alterColumnIfExists with the flag true.
 */
package resto.db.upgrade.script.v4_0;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddDeliveryIsCustomerAuthorizedInIikoNetUpgrade extends UpgradeScript {

    private static final String QUERY_SET_DEFAULT_VALUE =
            "UPDATE Delivery SET isCustomerAuthorizedInIikoNet = 0";

    @Override
    public void runUpgradeScript() throws Exception {
        // the table may be missing in some databases
        if (!DBUtil.tableExists(getConnection(), "Delivery"))
            return;

        if (!DBUtil.columnExists(getConnection(), "Delivery", "isCustomerAuthorizedInIikoNet")) {
            // The column is created nullable first, so that it can be added before any value is
            // written.
            DBUtil.createNullableColumn(getConnection(), "Delivery", "isCustomerAuthorizedInIikoNet", "tinyint");
        }
        // The update runs even if the column was already present, so every row is reset to 0 on
        // each run.
        DBUtil.execute(getConnection(), QUERY_SET_DEFAULT_VALUE);
        DBUtil.alterColumnIfExists(getConnection(), "Delivery", "isCustomerAuthorizedInIikoNet", "tinyint", true);
    }
}
