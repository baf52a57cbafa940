package resto.db.upgrade.script.v2_0.changeDeliveryAndReserveModels;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.utils.Pair;

public class UpdateReservesByCustomersFields  extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // If there is no Reserve table, there is nothing to migrate, and this script never creates
        // one.
        if(!DBUtil.tableExists(getConnection(), "Reserve")) return;
        updateReserveTable();
         DBUtil.execute(getConnection(), UPDATE_RESERVERS_QUERY);
    }
    /**
     * This copies the customer's main email and phone onto each reserve; unlike the delivery
     * script, no address is copied. The left joins keep reserves without a customer or without a
     * main contact of a kind; for such rows the missing fields are set to NULL.
     */
    private static final String UPDATE_RESERVERS_QUERY =
            "update Reserve" +
                    "\nset" +
                    "\ncustomerEmail = CE.emails_element_email," +
                    "\ncustomerPhoneNumber = CP.phones_element_phoneNumber," +
                    "\ncustomerId = Reserve.customer_customer" +
                    "\nfrom Reserve " +
                    "\nleft join Customer  on Reserve.customer_customer = Customer.Id" +
                    "\nleft join CustomersEmails as CE on CE.customerId = Customer.Id and CE.emails_element_isMain = 1" +
                    "\nleft join CustomersPhones as CP on CP.customerid = Customer.Id and CP.phones_element_isMain = 1";
    /**
     * Adds the target columns. The query above reads customer_customer, so that column is listed
     * as well.
     */
    private void updateReserveTable() {
        DBUtil.createOrAlterTable(getConnection(), "Reserve",
                Pair.create("id", "uniqueidentifier not null primary key"),
                Pair.create("customerEmail", "nvarchar(255)"),
                Pair.create("customerPhoneNumber", "nvarchar(255)"),
                Pair.create("customerId", "uniqueidentifier"),
                Pair.create("customer_customer", "uniqueidentifier")
        );
    }
}
