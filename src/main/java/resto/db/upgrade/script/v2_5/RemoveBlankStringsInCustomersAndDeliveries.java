/*
 * Most fixes are single set-based UPDATE statements that put -/- in place of NULL or empty values.
 * Streets are the exception: their ids are read first and each row is renamed separately, because
 * every street gets a distinct numbered name.
 */
package resto.db.upgrade.script.v2_5;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

/** Убирает пустые строки, прописанные вместо NULL в полях ТАБЛИЦ: Customer, CustomersAddresses, CustomersPhones,
 * CustomersEmails, AbstractDeliveryOrder, Street.
 *
 * Обновлённым записям Customer и Street проставляется revision из DBVersion + 1 и сбрасывается lastModifyNode.
 */
public class RemoveBlankStringsInCustomersAndDeliveries extends UpgradeScript {

    /**
     * Every matched customer gets the same revision, one above DBVersion's current value. This
     * script does not change DBVersion itself.
     */
    private static final String UPDATE_CUSTOMER_NAMES =
                    "UPDATE Customer                                         \n" +
                    "   SET name = '-/-'                                     \n" +
                    "     , revision = (SELECT revision + 1 FROM DBVersion)  \n" +
                    "     , lastModifyNode = NULL                            \n" +
                    " WHERE name IS NULL OR name = ''                        \n"
                    ;

    /**
     * Unlike the customer and street statements, the child-table and AbstractDeliveryOrder updates
     * change only the value column and leave revision and lastModifyNode alone.
     */
    private static final String UPDATE_CUSTOMER_HOUSES =
                    "update CustomersAddresses set " +
                        "addresses_element_house = '-/-'" +
                    " where " +
                        "addresses_element_house is null " +
                        "or " +
                        "addresses_element_house = ''" +
                        ""
                    ;

    private static final String UPDATE_CUSTOMER_PHONES =
                    "update CustomersPhones set " +
                        "phones_element_phoneNumber = '-/-'" +
                    " where " +
                        "phones_element_phoneNumber is null " +
                        "or " +
                        "phones_element_phoneNumber = ''" +
                        ""
                    ;

    private static final String UPDATE_CUSTOMER_EMAILS =
                    "update CustomersEmails set " +
                        "emails_element_email = '-/-'" +
                    " where " +
                        "emails_element_email is null " +
                        "or " +
                        "emails_element_email = ''" +
                        ""
                    ;

    private static final String UPDATE_DELIVERY_ADDRESS_HOUSE =
                    "update AbstractDeliveryOrder set " +
                        "address_house = '-/-'" +
                    " where " +
                        "address_house is null " +
                        "or " +
                        "address_house = ''" +
                        ""
                    ;

    private static final String UPDATE_DELIVERY_PHONE_NUMBERS =
                    "update AbstractDeliveryOrder set " +
                        "phoneNumber = '-/-'" +
                    " where " +
                        "phoneNumber is null " +
                        "or " +
                        "phoneNumber = ''" +
                        ""
                    ;

    /**
     * Matches empty strings only, so NULL email addresses stay NULL, unlike the phone and house
     * statements.
     */
    private static final String UPDATE_DELIVERY_EMAIL_ADDRESSES =
                    "update AbstractDeliveryOrder set " +
                        "emailAddress = '-/-'" +
                    " where " +
                        "emailAddress = ''" +
                        ""
                    ;

    private static final String SELECT_STREETS_WHERE_NAME_IS_NULL_OR_BLANK =
            "SELECT id from Street where name is null or name = ''";

    /**
     * Parameters are the new name first, then the id.
     */
    private static final String UPDATE_STREET_SET_NAME_WHERE_ID =
                    "UPDATE Street                                           \n" +
                    "   SET name = ?                                         \n" +
                    "     , revision = (SELECT revision + 1 FROM DBVersion)  \n" +
                    "     , lastModifyNode = NULL                            \n" +
                    " WHERE id = ?                                           \n"
                    ;

    @Override
    public void runUpgradeScript() throws Exception {

        // Each table has its own existence check, so a database missing one table still has the
        // others cleaned.
        if( DBUtil.tableExists( getConnection(), "Customer" ) ) {
            DBUtil.execute( getConnection(),
                    UPDATE_CUSTOMER_NAMES
                 );
        }

        if( DBUtil.tableExists( getConnection(), "CustomersAddresses" ) ) {
            DBUtil.execute( getConnection(),
                    UPDATE_CUSTOMER_HOUSES
                );
        }

        if( DBUtil.tableExists( getConnection(), "CustomersPhones" ) ) {
            DBUtil.execute( getConnection(),
                    UPDATE_CUSTOMER_PHONES
                );
        }

        if( DBUtil.tableExists( getConnection(), "CustomersEmails" ) ) {
            DBUtil.execute( getConnection(),
                    UPDATE_CUSTOMER_EMAILS
                );
        }

        // The three statements touch different columns, so their order does not affect the result.
        if( DBUtil.tableExists( getConnection(), "AbstractDeliveryOrder" ) ) {
            DBUtil.execute( getConnection(),
                    UPDATE_DELIVERY_PHONE_NUMBERS
                );

            DBUtil.execute( getConnection(),
                    UPDATE_DELIVERY_ADDRESS_HOUSE
                );

            DBUtil.execute( getConnection(),
                    UPDATE_DELIVERY_EMAIL_ADDRESSES
                );
        }

        if( DBUtil.tableExists( getConnection(), "Street" ) ) {
            QueryBuilder empty_name_streets = new QueryBuilder( SELECT_STREETS_WHERE_NAME_IS_NULL_OR_BLANK );

            // The per-row updates run on the same connection while the select's result set is
            // still open inside the callback.
            empty_name_streets.executeQuery( getConnection(), res -> {

                // Numbering restarts at 0 on each run. With no ORDER BY, which street gets which
                // number follows the row order the database returns. For example, three blank
                // streets become -/- 0, -/- 1 and -/- 2.
                int number = 0;
                while(res.next()) {

                    // The id is read as a string and bound back as the WHERE parameter of the
                    // update.
                    String id = res.getString("id");

                    new QueryBuilder(
                                UPDATE_STREET_SET_NAME_WHERE_ID,
                                String.format( "-/- %s", number ),
                                id
                            ).execute( getConnection() )
                            ;

                    ++ number;
                }
            } )
          ;
        }
    }
}
