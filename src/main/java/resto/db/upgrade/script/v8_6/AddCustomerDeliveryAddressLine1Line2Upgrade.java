/*
 * Adds line1 and line2 address columns, all of the same character type, to the customer address
 * table and to both delivery order tables.
 */
package resto.db.upgrade.script.v8_6;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddCustomerDeliveryAddressLine1Line2Upgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // The type is resolved once for the connected database with length 500 and reused for all
        // six columns.
        final String charTypeLine12 = DBUtil.getCharTypeName(getConnection(), 500);
        // Columns that already exist are not created again, so the script can be rerun.
        DBUtil.createColumnIfNotExists(getConnection(), "CustomersAddresses", "addresses_element_line1", charTypeLine12);
        DBUtil.createColumnIfNotExists(getConnection(), "CustomersAddresses", "addresses_element_line2", charTypeLine12);

        DBUtil.createColumnIfNotExists(getConnection(), "AbstractDeliveryOrder", "address_line1", charTypeLine12);
        DBUtil.createColumnIfNotExists(getConnection(), "AbstractDeliveryOrder", "address_line2", charTypeLine12);

        DBUtil.createColumnIfNotExists(getConnection(), "Delivery", "address_line1", charTypeLine12);
        DBUtil.createColumnIfNotExists(getConnection(), "Delivery", "address_line2", charTypeLine12);
    }
}
