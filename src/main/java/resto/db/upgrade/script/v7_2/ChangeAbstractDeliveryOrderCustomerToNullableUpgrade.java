/*
 * For the AbstractDeliveryOrder and Delivery tables, when present, adds a customerName text column
 * and alters customerId to the GUID type with the last flag false.
 */
package resto.db.upgrade.script.v7_2;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class ChangeAbstractDeliveryOrderCustomerToNullableUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // Each table is checked separately, so a schema with only one of them is still updated.
        if (DBUtil.tableExists(getConnection(),"AbstractDeliveryOrder")){
            DBUtil.createColumnIfNotExists(getConnection(), "AbstractDeliveryOrder", "customerName", DBUtil.getCharTypeName(getConnection()));
            // Type names come from DBUtil for this connection, so the column definitions follow
            // the database in use.
            DBUtil.alterColumnIfExists(getConnection(), "AbstractDeliveryOrder", "customerId", DBUtil.getGuidTypeName(getConnection()), false);
        }
        if (DBUtil.tableExists(getConnection(),"Delivery")) {
            DBUtil.createColumnIfNotExists(getConnection(), "Delivery", "customerName", DBUtil.getCharTypeName(getConnection()));
            DBUtil.alterColumnIfExists(getConnection(), "Delivery", "customerId", DBUtil.getGuidTypeName(getConnection()), false);
        }
    }

}
