/*
 * Widens the house-number columns of customer and delivery addresses to a 500-character type,
 * altering each table only if it exists and each column through alterColumnIfExists. The last
 * argument is true for CustomersAddresses and false for the two delivery tables.
 */
package resto.db.upgrade.script.v7_9;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class ModifyCustomerAndDeliveryAddressHouseColumnsLengthUpgrade extends UpgradeScript
{
    @Override
    public void runUpgradeScript() throws Exception {
        String charType = DBUtil.getCharTypeName(getConnection(), 500);
        if (DBUtil.tableExists(getConnection(), "CustomersAddresses")) {
            DBUtil.alterColumnIfExists(getConnection(), "CustomersAddresses", "addresses_element_house", charType, true);
        }
        if (DBUtil.tableExists(getConnection(), "AbstractDeliveryOrder")) {
            DBUtil.alterColumnIfExists(getConnection(), "AbstractDeliveryOrder", "address_house", charType, false);
        }
        if (DBUtil.tableExists(getConnection(), "Delivery")) {
            DBUtil.alterColumnIfExists(getConnection(), "Delivery", "address_house", charType, false);
        }
    }
}
