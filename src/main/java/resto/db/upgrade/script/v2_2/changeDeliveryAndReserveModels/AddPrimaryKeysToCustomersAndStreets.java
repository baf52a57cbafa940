/*
 * For each of the Customer and Street tables that exists, retypes the id column to
 * uniqueidentifier. It then adds a primary key on id unless the table already has one, so reruns
 * never add a second key.
 */
package resto.db.upgrade.script.v2_2.changeDeliveryAndReserveModels;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddPrimaryKeysToCustomersAndStreets extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        updateColumn("Customer");
        updateColumn("Street");
    }

    private void updateColumn(String tableName) {
        if(DBUtil.tableExists(getConnection(), tableName)) {
            // The column is retyped before the key is added, so the key is created on the column's
            // final type.
            DBUtil.alterColumnIfExists(getConnection(), tableName, "id", "uniqueidentifier", true);
            if (!DBUtil.tablePrimaryKeyExists(getConnection(), tableName)) {
                DBUtil.execute(getConnection(), String.format("ALTER TABLE %s add primary key(id);", tableName));
            }
        }
    }

}
