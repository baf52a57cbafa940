/*
 * Finds customers that have more than one phone marked main. For each of them, the cursor callback
 * clears the main flag on every main phone except the alphabetically smallest one, then sets the
 * customer's revision to one past DBVersion's and clears lastModifyNode.
 */
package resto.db.upgrade.script.v2_4;

import java.sql.ResultSet;

import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

/**
 * Данный скрипт нужен для корректировки основных номеров клиентов.
 * Бывают моменты, когда у клиента несколько основных номеров.
 * Правило: СУБД выбирает первый номер в алфавитном порядке, остальные номера отключает.
 */
public class CorrectMainPhones extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        // Only main phones are counted, so customers with one main phone or none are not selected.
        // Example: main numbers '555-02' and '555-01' give mainPhone '555-01', because MIN
        // compares the numbers as text.
        final String selectCustomersAndMainPhones =
                "    SELECT c.id customerId, MIN(ph.phones_element_phoneNumber) AS mainPhone  \n" +
                "      FROM Customer c                                                        \n" +
                "INNER JOIN CustomersPhones ph ON c.id = ph.customerId                        \n" +
                "     WHERE ph.phones_element_isMain = 1                                      \n" +
                "  GROUP BY c.id                                                              \n" +
                "    HAVING COUNT(*) > 1                                                      \n";

        // If the smallest number appears on two main rows, both match it and both keep the flag.
        final String updateCustomersPhones =
                "UPDATE CustomersPhones                  \n" +
                "   SET phones_element_isMain = 0        \n" +
                " WHERE customerId = ?                   \n" +
                "   AND phones_element_isMain = 1        \n" +
                "   AND phones_element_phoneNumber <> ?  \n";

        // The revision comes from DBVersion plus one, not from the customer's own revision.
        final String updateCustomerAfterUpgrade =
                "UPDATE Customer                                         \n" +
                "   SET revision = (SELECT revision + 1 FROM DBVersion)  \n" +
                "     , lastModifyNode = NULL                            \n" +
                " WHERE id = ?                                           \n";

        // Runs while the select's result set is open and issues both updates per customer on the
        // same connection.
        DbCursorProc customersCursorProc = (ResultSet customersResultSet) -> {
            QueryBuilder updateCustomersPhonesQB;
            while (customersResultSet.next()) {
                // Reads the customerId alias from the select, not Customer's id column name.
                String customerId = customersResultSet.getString("customerId");

                // Удалить признак основного номера у других номеров.
                updateCustomersPhonesQB = new QueryBuilder(updateCustomersPhones, customerId,
                        customersResultSet.getString("mainPhone"));
                updateCustomersPhonesQB.execute(getConnection());

                // Обновить версию Customer.
                QueryBuilder updateCustomerQB = new QueryBuilder(updateCustomerAfterUpgrade, customerId);
                updateCustomerQB.execute(getConnection());
            }
        };

        QueryBuilder qb = new QueryBuilder(selectCustomersAndMainPhones);
        qb.executeQuery(getConnection(), customersCursorProc);
    }
}
