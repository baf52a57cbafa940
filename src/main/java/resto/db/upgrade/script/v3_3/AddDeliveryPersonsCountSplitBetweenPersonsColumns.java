/*
 * Gives Delivery two filled columns through DBUtil.fillColumn: personsCount as int with the
 * literal 1, and splitBetweenPersons with the database's own boolean type and false literal.
 */
package resto.db.upgrade.script.v3_3;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddDeliveryPersonsCountSplitBetweenPersonsColumns extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        String booleanType = DBUtil.getBooleanTypeName(getConnection());
        String booleanFalse = DBUtil.getBooleanValue(getConnection(), false);
        DBUtil.fillColumn(getConnection(), "Delivery", "personsCount", "int", false, "1");
        DBUtil.fillColumn(getConnection(), "Delivery", "splitBetweenPersons", booleanType, false, booleanFalse);
    }
}
