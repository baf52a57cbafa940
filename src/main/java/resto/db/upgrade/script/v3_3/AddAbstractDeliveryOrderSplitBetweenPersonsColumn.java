/*
 * Has DBUtil.fillColumn set up the splitBetweenPersons column of AbstractDeliveryOrder with false.
 * The boolean type name and the false literal come from the connection, so the SQL suits the
 * database in use.
 */
package resto.db.upgrade.script.v3_3;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddAbstractDeliveryOrderSplitBetweenPersonsColumn extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        String booleanType = DBUtil.getBooleanTypeName(getConnection());
        String booleanFalse = DBUtil.getBooleanValue(getConnection(), false);
        DBUtil.fillColumn(getConnection(), "AbstractDeliveryOrder", "splitBetweenPersons", booleanType, false, booleanFalse);
    }

}
