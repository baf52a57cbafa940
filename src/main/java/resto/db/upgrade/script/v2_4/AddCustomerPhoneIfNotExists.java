/*
 * One query selects the customers that have no CustomersPhones row. For each of them, the cursor
 * callback inserts a placeholder phone and then sets the customer's revision to one past the
 * DBVersion revision and clears lastModifyNode.
 */
package resto.db.upgrade.script.v2_4;

import java.sql.ResultSet;

import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

/**
 * Данный скрипт добавить фейковую запись телефона для клиентов, которые не имеют телефон.
 */
public class AddCustomerPhoneIfNotExists extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        final String selectCustomersWithoutPhone =
                "SELECT id FROM Customer                                                          \n" +
                " WHERE NOT EXISTS(SELECT * FROM CustomersPhones WHERE customerId = Customer.Id)  \n";

        // The comment is null, the main flag is 0 and the number is the literal '-', so the
        // placeholder is not marked as the main phone.
        final String insertNullPhone =
                "INSERT INTO CustomersPhones (customerId, phones_element_comment, phones_element_isMain, phones_element_phoneNumber) \n" +
                "VALUES (?, null, 0, '-')                                                                                            \n";

        // The revision is taken from DBVersion plus one, not from the customer's own revision.
        final String updateCustomerAfterUpgrade =
                "UPDATE Customer                                         \n" +
                "   SET revision = (SELECT revision + 1 FROM DBVersion)  \n" +
                "     , lastModifyNode = NULL                            \n" +
                " WHERE id = ?                                           \n";

        // Runs while the select's result set is still open and issues the insert and then the
        // update for each customer on the same connection.
        DbCursorProc customerRsProc = (ResultSet customerResultSet) -> {
            QueryBuilder updateCustomers;
            while (customerResultSet.next()) {
                // The id is read as a string and bound as the parameter of both statements below.
                String customerId = customerResultSet.getString("id");

                // Добавить фейковый номер для клиента.
                updateCustomers = new QueryBuilder(insertNullPhone, customerId);
                updateCustomers.execute(getConnection());

                // Обновить версию Customer.
                updateCustomers = new QueryBuilder(updateCustomerAfterUpgrade, customerId);
                updateCustomers.execute(getConnection());
            }
        };

        QueryBuilder qbCustomer = new QueryBuilder(selectCustomersWithoutPhone);
        qbCustomer.executeQuery(getConnection(), customerRsProc);
    }
}
