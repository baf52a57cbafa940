/*
 * Adds a tinyint isCustomerAuthorizedInIikoBiz column to the Delivery and AbstractDeliveryOrder
 * tables, handling each the same way and skipping a table that does not exist.
 */
package resto.db.upgrade.script.v4_1;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddDeliveryIsCustomerAuthorizedInIikoBizUpgrade extends UpgradeScript {
    private static final String QUERY_SET_DEFAULT_VALUE_FORMAT = "UPDATE %s SET isCustomerAuthorizedInIikoBiz = 0";

    @Override
    public void runUpgradeScript() throws Exception {
        addDeliveryIsCustomerAuthorizedInIikoBiz("Delivery");
        addDeliveryIsCustomerAuthorizedInIikoBiz("AbstractDeliveryOrder");
    }

    private void addDeliveryIsCustomerAuthorizedInIikoBiz(String table) {

        if (!DBUtil.tableExists(getConnection(), table)) return;

        if (!DBUtil.columnExists(getConnection(), table, "isCustomerAuthorizedInIikoBiz"))
            DBUtil.createNullableColumn(getConnection(), table, "isCustomerAuthorizedInIikoBiz", "tinyint");

        // The UPDATE runs whether or not the column was just created, so every row is set to 0 on
        // each run before the column is altered.
        DBUtil.execute(getConnection(), String.format(QUERY_SET_DEFAULT_VALUE_FORMAT, table));

        DBUtil.alterColumnIfExists(getConnection(), table, "isCustomerAuthorizedInIikoBiz", "tinyint", true);
    }
}
