/*
 * Gives four child tables a list_index column that numbers each row from 0 within its parent row.
 * For each table that exists, it adds a temporary uniqueidentifier column and fills it with
 * newid(). ROW_NUMBER, partitioned by the parent column and ordered by that id, numbers the rows,
 * and the result is written to list_index. The temporary column is then dropped and list_index is
 * altered.
 */
package resto.db.upgrade.script.v3_5;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

public class AddListIndexesToChildCollections extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        updateIndex("CustomersAddresses", "customerId");
        updateIndex("CustomersPhones", "customerId");
        updateIndex("CustomersEmails", "customerId");
        updateIndex("DeliveryModifiers", "deliveryOrderItemId");
    }

    /**
     * Tables that do not exist are skipped silently. Because the ordering key is random, the order
     * within a parent is arbitrary, but each row under a parent gets a distinct index.
     */
    private void updateIndex(@NotNull String tableName, @NotNull String parentColumnName) throws SQLException {
        if(DBUtil.tableExists(getConnection(), tableName)) {
            if (!DBUtil.columnExists(getConnection(), tableName, "list_index")) {
                DBUtil.createColumn(getConnection(), tableName, "list_index", "int", true);
            }
            
            // temp_id gives every row a distinct value, which the update below uses both to order
            // rows and to join each numbered row back to itself.
            DBUtil.createColumn(getConnection(), tableName, "temp_id", "uniqueidentifier", true); // временное поле для нумерации строк
            DBUtil.execute(getConnection(), String.format("UPDATE %s SET temp_id = newid()", tableName));

            // Example: a customer with three address rows gets rn 1, 2 and 3, which are stored as
            // list_index 0, 1 and 2. Any list_index values already present are overwritten.
            QueryBuilder update = new QueryBuilder(
                    String.format(
                            "UPDATE %s " +
                            "    SET list_index = a.rn-1 " +
                            "   FROM (SELECT %s, " +
                            "               temp_id, " +
                            "              ROW_NUMBER() OVER(PARTITION BY %s ORDER BY temp_id) rn " +
                            "           FROM %s) a " +
                            " WHERE %s.temp_id = a.temp_id",
                            tableName, parentColumnName, parentColumnName, tableName, tableName));

            update.executeUpdate(getConnection());

            // The temporary column is dropped only after the update has used it for ordering and
            // joining.
            DBUtil.dropColumn(getConnection(), tableName, "temp_id");
            DBUtil.alterColumnIfExists(getConnection(), tableName, "list_index", "int", true);
        }
    }

}
