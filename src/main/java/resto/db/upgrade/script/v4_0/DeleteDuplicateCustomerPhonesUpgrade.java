/*
 * Removes duplicate customer phone numbers by rebuilding CustomersPhones from a deduplicated copy.
 * runUpgradeScript runs five statements in a fixed order. It copies one row per customer and
 * number into a scratch table ValidPhones, empties CustomersPhones, reinserts the rows from
 * ValidPhones, clears the main flag for customers left with several main phones, and drops the
 * scratch table. The copy must exist before the delete, and ValidPhones can only be dropped after
 * the reinsert has read it.
 */
package resto.db.upgrade.script.v4_0;

import org.intellij.lang.annotations.Language;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Удаляет дублирующиеся номера телефонов клиентов
 */
public class DeleteDuplicateCustomerPhonesUpgrade extends UpgradeScript {

    /**
     * Groups by customer and number, so duplicates collapse to one row whose isMain is the highest
     * among them. DENSE_RANK then numbers each customer's phones from zero in phone-number order.
     * Example: rows (C, 111, 0), (C, 111, 1) and (C, 222, 0) become (C, 111, isMain 1, index 0)
     * and (C, 222, isMain 0, index 1).
     */
    @Language("SQL")
    static final String QUERY_COLLECT_VALID_PHONES =
            "SELECT customerId, phones_element_phoneNumber, phones_element_isMain,                            \n" +
            "(DENSE_RANK() OVER                                                                               \n" +
            "(PARTITION BY customerId ORDER BY customerId, phones_element_phoneNumber)) - 1 AS list_index     \n" +
            "INTO ValidPhones                                                                                 \n" +
            "FROM                                                                                             \n" +
            "(                                                                                                \n" +
            "  SELECT DISTINCT customerId, phones_element_phoneNumber,                                        \n" +
            "      MAX(phones_element_isMain) as phones_element_isMain                                        \n" +
            "  FROM CustomersPhones                                                                           \n" +
            "  GROUP BY customerId, phones_element_phoneNumber                                                \n" +
            ") AS PhonesDataToSave(customerId, phones_element_phoneNumber, phones_element_isMain)             \n";

    @Language("SQL")
    static final String QUERY_DELETE_PHONES =
            "DELETE FROM CustomersPhones";

    /**
     * Phone comments are not carried over; every reinserted row gets an empty comment.
     */
    @Language("SQL")
    static final String QUERY_INSERT_PHONES =
            "INSERT INTO CustomersPhones(                                                                          \n" +
            "    customerId, phones_element_phoneNumber, phones_element_comment, phones_element_isMain, list_index \n" +
            ")                                                                                                     \n" +
            "SELECT customerId, phones_element_phoneNumber, '', phones_element_isMain, list_index                  \n" +
            "FROM ValidPhones                                                                                      \n";

    /**
     * After the merge a customer can hold two main phones, for example 111 and 222 both flagged 1.
     * In that case every phone of that customer gets isMain 0, so none of them stays main.
     */
    @Language("SQL")
    static final String QUERY_FIX_MAIN_PHONES =
            "UPDATE CustomersPhones              \n" +
            "SET phones_element_isMain = 0       \n" +
            "WHERE customerId IN                 \n" +
            "(                                   \n" +
            "  SELECT customerId                 \n" +
            "  FROM CustomersPhones              \n" +
            "  WHERE phones_element_isMain = 1   \n" +
            "  GROUP BY customerId               \n" +
            "  HAVING COUNT(1) > 1               \n" +
            ")                                   \n";

    @Language("SQL")
    static final String QUERY_DROP_VALID_PHONES =
            "DROP TABLE ValidPhones";

    @Override
    public void runUpgradeScript() throws Exception {
        // Without CustomersPhones there is nothing to deduplicate, and the script ends without
        // running any statement.
        if (!DBUtil.tableExists(getConnection(), "CustomersPhones")) {
            return;
        }

        executeUpdate(QUERY_COLLECT_VALID_PHONES);
        executeUpdate(QUERY_DELETE_PHONES);
        executeUpdate(QUERY_INSERT_PHONES);
        executeUpdate(QUERY_FIX_MAIN_PHONES);
        executeUpdate(QUERY_DROP_VALID_PHONES);
    }
}
