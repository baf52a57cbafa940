/*
 * Creates a Customer entity for each Reserve row with status 0 or 1 and links the reserve to it.
 * Nothing happens unless Reserve and all six contact columns exist. Otherwise the three customer
 * link columns are added, and the matching rows are streamed through a callback that saves each
 * customer and updates its reserve. Email and phone become single-entry maps keyed 0, and the
 * matching current-id column is set to 0 only when that map was written.
 */
package resto.db.upgrade.script.v1_5;

import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.util.Map;

import org.springframework.util.StringUtils;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class CustomersImportFromOpenReservesUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {

        if (!DBUtil.tableExists(getConnection(), "Reserve"))
            return;

        if (!DBUtil.columnExists(getConnection(), "Reserve", "name") ||
            !DBUtil.columnExists(getConnection(), "Reserve", "surname") ||
            !DBUtil.columnExists(getConnection(), "Reserve", "nick") ||
            !DBUtil.columnExists(getConnection(), "Reserve", "phoneNo") ||
            !DBUtil.columnExists(getConnection(), "Reserve", "cardNumber") ||
            !DBUtil.columnExists(getConnection(), "Reserve", "email")) {

            return;
        }

        // The %s slot takes the optional extra setters. The two placeholders are bound to the
        // customer id and then the reserve id.
        final String baseUpdateQuery = "update Reserve set customer_customer=?%s where id = ?";

        DBUtil.createColumnIfNotExists(getConnection(), "Reserve", "customer_customer", "uniqueidentifier");
        DBUtil.createColumnIfNotExists(getConnection(), "Reserve", "customer_phoneCurrentId", "int");
        DBUtil.createColumnIfNotExists(getConnection(), "Reserve", "customer_emailCurrentId", "int");
        // The callback drives the ResultSet itself, reading columns by position in the order of
        // this select.
        DBUtil.prepareAndExecuteQuery(getConnection(), "select id, name, surname, nick, phoneNo, cardNumber, email from Reserve where status in (0, 1)", (ResultSet customerProps) -> {

                while(customerProps.next()) {

                    // The reserve id is read as raw bytes and converted back into a Guid for the
                    // update's where clause.
                    Guid reserveId = Guid.fromByteArray(customerProps.getBytes(1));

                    String name = customerProps.getString(2);
                    String surname = customerProps.getString(3);
                    String nick = customerProps.getString(4);
                    String phoneNo = customerProps.getString(5);
                    String cardNumber = customerProps.getString(6);
                    String email = customerProps.getString(7);
                    
                    // Every reserve gets a new customer with a fresh id; reserves with identical
                    // contact details are not merged.
                    Guid customerId = Guid.next();
                    XMLEntity customer = XMLEntity.newEntity("Customer", customerId);

                    customer.createProperty("name").setStringValue(name);
                    customer.createProperty("surname").setStringValue(surname);
                    customer.createProperty("nick").setStringValue(nick);
                    customer.createProperty("cardNumber").setStringValue(cardNumber);

                    // The returned flags decide which current-id columns the reserve update sets.
                    boolean emailsUpdated = trySetMapValue("emails", email, customer);
                    boolean phonesUpdated = trySetMapValue("phones", phoneNo, customer);


                    // The customer is saved before the reserve is pointed at its id.
                    getXmlDao().save(customer);

                    StringBuilder additionalSetters = new StringBuilder();
                    if (emailsUpdated)
                        additionalSetters.append(", customer_emailCurrentId = 0");
                    if (phonesUpdated)
                        additionalSetters.append(", customer_phoneCurrentId = 0");

                    // With an email but an empty phone this gives "update Reserve set
                    // customer_customer=?, customer_emailCurrentId = 0 where id = ?". With neither
                    // it gives "update Reserve set customer_customer=? where id = ?".
                    String query = String.format(baseUpdateQuery, additionalSetters);
                    DBUtil.prepareAndExecuteUpdate(getConnection(),
                            query,
                            customerId,
                            reserveId);

                }
        });

    }

    /**
     * StringUtils.hasText is false for null, empty or whitespace-only text, and then no property
     * is created and false is returned. Otherwise propName gets a one-entry map {0 -> propValue}
     * and the method returns true.
     */
    private static boolean trySetMapValue(String propName, String propValue, XMLEntity customer) {
        if (StringUtils.hasText(propValue)) {
            Map<XMLValue, XMLValue> values = Maps.newHashMap();
            XMLValue key = XMLEntity.newEmptyValue("k");
            key.setIntValue(0);

            XMLValue value = XMLEntity.newEmptyValue("v");
            value.setStringValue(propValue);
            values.put(key, value);
            customer.createProperty(propName).setMapValue(values);
            return true;
        }
        return false;
    }
}
