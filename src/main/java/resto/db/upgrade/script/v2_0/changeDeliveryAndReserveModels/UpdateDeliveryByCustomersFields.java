/*
 * Upgrade step that gives the Delivery table customer contact and address columns and then fills
 * them from each customer's main address, email and phone. runUpgradeScript first ensures the
 * columns through DBUtil.createOrAlterTable, then runs one SQL update, joined against the customer
 * tables, over the same connection. The order matters, because the update writes to columns such
 * as customerEmail and address_region that the first step adds.
 */
package resto.db.upgrade.script.v2_0.changeDeliveryAndReserveModels;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.utils.Pair;

public class UpdateDeliveryByCustomersFields extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // This has to run before the update query: the query assigns to these columns, and on a
        // Delivery table without them the SQL would refer to columns that do not exist.
        updateDeliveryTable();
        DBUtil.execute(getConnection(), UPDATE_DELIVERY_QUERY);
    }

    /**
     * This copies the customer's main address, email and phone onto each delivery. The left joins
     * keep deliveries that have no customer or no main contact of a kind. For such rows the
     * missing fields are set to NULL.
     */
    private static final String UPDATE_DELIVERY_QUERY =
            "update Delivery " +
                    "\nset" +
                    "\naddress_house = CA.addresses_element_house," +
                    "\naddress_building = CA.addresses_element_building," +
                    "\naddress_flat =  CA.addresses_element_flat," +
                    "\naddress_street_id = CA.addresses_element_street_id," +
                    "\naddress_additionalInfo = CA.addresses_element_additionalInfo," +
                    "\naddress_region = CA.addresses_element_region," +
                    "\ncustomerEmail = CE.emails_element_email," +
                    "\ncustomerPhoneNumber = CP.phones_element_phoneNumber," +
                    "\ncustomerId = Delivery.customer_customer" +
                    "\nfrom Delivery" +
                    " \nleft join Customer  on Delivery.customer_customer = Customer.Id" +
                    "\nleft join CustomersAddresses as CA on CA.customerId = Customer.Id and CA.addresses_element_isMainAddress = 1" +
                    "\nleft join CustomersEmails as CE on CE.customerId = Customer.Id and CE.emails_element_isMain = 1" +
                    "\nleft join CustomersPhones as CP on CP.customerid = Customer.Id and CP.phones_element_isMain = 1";

    private void updateDeliveryTable() {
        // The id pair carries the primary-key definition. The other pairs are nullable columns,
        // and customer_customer among them is the source the update query reads the customer link
        // from.
        DBUtil.createOrAlterTable(getConnection(), "Delivery",
                Pair.create("id", "uniqueidentifier not null primary key"),
                Pair.create("address_additionalInfo", "nvarchar(255)"),
                Pair.create("address_building", "nvarchar(255)"),
                Pair.create("address_house", "nvarchar(255)"),
                Pair.create("address_flat", "nvarchar(255)"),
                Pair.create("address_street_id", "uniqueidentifier"),
                Pair.create("customerEmail", "nvarchar(255)"),
                Pair.create("customerPhoneNumber", "nvarchar(255)"),
                 Pair.create("address_region", "uniqueidentifier"),
                Pair.create("customerId", "uniqueidentifier"),
                Pair.create("customer_customer", "uniqueidentifier")

        );
    }
}
