/*
 * Moves customers out of XML entities into the relational Customer table and its phone, email and
 * address tables. The target tables are built first. Then every Customer entity from the XML DAO
 * yields one Customer row plus one child row per phone, email or address map entry, all inserted
 * on the same connection. A placeholder street row is inserted once, just before the first
 * customer that has addresses, and every address row refers to it. The emptyStreetInserted flag is
 * the only state carried from one customer to the next.
 */
package resto.db.upgrade.script.v2_0.changeDeliveryAndReserveModels;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.Pair;

/**
 * Обновление, изменяющее считывание и сохранение в БД клиента.
 * Клиенты переносятся из XML-сущностей в таблицу Customer и связанные с ней таблицы.
 */
public class CreateCachedEntityCustomers extends UpgradeScript {
    /**
     * Ten placeholders; the argument order at the call below must match this column order, not the
     * order in the table definition.
     */
    private static final String INSERT_CUSTOMERS_QUERY = "INSERT INTO Customer (id,lastModifyNode,revision,cardNumber,comment,name,nick,surname,discountCardType,deleted) VALUES (?,?,?,?,?,?,?,?,?,?)";
    /**
     * Argument order is customer, comment, email, then main flag.
     */
    private static final String INSERT_EMAILS_QUERY = "INSERT INTO CustomersEmails (customerId,emails_element_comment,emails_element_email,emails_element_isMain) VALUES (?,?,?,?)";
    /**
     * Only five placeholders, because building and flat are fixed empty strings and house is '0'.
     * Arguments go customer, additional info, main flag, region, street.
     */
    private static final String INSERT_ADDRESSES_QUERY = "INSERT INTO CustomersAddresses(customerId,addresses_element_additionalInfo,addresses_element_building,addresses_element_flat,addresses_element_house,addresses_element_isMainAddress,addresses_element_region,addresses_element_street_id)  VALUES (?,?,'','','0',?,?,?)";
    /**
     * Argument order is customer, comment, main flag, number, which differs from the email query,
     * where the main flag comes last.
     */
    private static final String INSERT_PHONES_QUERY = "INSERT INTO CustomersPhones(customerId,phones_element_comment,phones_element_isMain,phones_element_phoneNumber) VALUES (?,?,?,?)";
    /**
     * Bracketed names are SQL Server identifier quoting, and the column list matches the Street
     * table built in createTables.
     */
    private static final String INSERT_EMPTY_STREET = "INSERT INTO Street            ([id],[lastModifyNode],[revision],[deleted],[name]) VALUES (?,?,?,?,?)";
    /**
     * Every migrated address row points at this street id.
     */
    public static final Guid EMPTY_STREET_ID = Guid.named("EMPTY_STREET");

    @Override
    public void runUpgradeScript() throws Exception {
        // Tables must exist before any insert below. Customer is dropped and rebuilt here, so its
        // rows come only from this run.
        createTables();
        XMLEntityDao entityDao = getXmlDao();
        // Set on first use, so the placeholder street is inserted at most once for the whole
        // migration, and not at all when no customer has addresses.
        boolean emptyStreetInserted = false;
        for (XMLEntity entity : entityDao.loadAll("Customer")) {
            // Missing text properties become empty strings rather than NULL. This matters for
            // name, which the Customer table declares not null.
            String name = entity.hasProperty("name")
                    ? entity.getProperty("name").getStringValue()
                    : "";
            String nick = entity.hasProperty("nick")
                    ? entity.getProperty("nick").getStringValue()
                    : "";
            String surname = entity.hasProperty("surname")
                    ? entity.getProperty("surname").getStringValue()
                    : "";
            String comments = entity.hasProperty("comments")
                    ? entity.getProperty("comments").getStringValue()
                    : "";
            String cardNumber = entity.hasProperty("cardNumber")
                    ? entity.getProperty("cardNumber").getStringValue()
                    : "";
            // Missing GUID properties are stored as NULL.
            Guid lastModifyNode = entity.hasProperty("lastModifyNode")
                    ? entity.getProperty("lastModifyNode").getGuidValue()
                    : null;
            Guid discountCardType = entity.hasProperty("cardType")
                    ? entity.getProperty("cardType").getGuidValue()
                    : null;
            boolean deleted = entity.isDeleted();
            // The revision comes from the DAO's transaction revision, not from the entity.
            int revision = entityDao.getTransactionRevision();
            // Arguments follow the column order of INSERT_CUSTOMERS_QUERY: id, node, revision,
            // card, comment, name, nick, surname, card type, deleted.
            new QueryBuilder(INSERT_CUSTOMERS_QUERY, entity.getId(), lastModifyNode, revision,
                    cardNumber, comments, name, nick, surname, discountCardType, deleted)
                    .execute(getConnection());
            // Phones
            // Phones, emails and addresses are migrated only when their current-id marker exists;
            // otherwise the whole list is skipped.
            if (entity.hasProperty("phoneCurrentId")) {
                // This value marks the main phone: each map key equal to it gets flag 1, e.g. keys
                // 1, 2, 3 with value 2 give flags 0, 1, 0.
                int phoneCurrentId = entity.getProperty("phoneCurrentId").getIntValue();
                Map<XMLValue, XMLValue> phones = entity.getProperty("phones").getMapValue();
                formCustomerPhonesList(phones, phoneCurrentId, entity.getId());
            }
            // Emails
            if (entity.hasProperty("emailCurrentId")) {
                int emailCurrentId = entity.getProperty("emailCurrentId").getIntValue();
                Map<XMLValue, XMLValue> emails = entity.getProperty("emails").getMapValue();
                formCustomerEmailsList(emails, emailCurrentId, entity.getId());
            }
            // Addresses
            if (entity.hasProperty("addressCurrentId")) {
                int addressCurrentId = entity.getProperty("addressCurrentId").getIntValue();
                Map<XMLValue, XMLValue> addresses = entity.getProperty("addresses").getMapValue();
                // The street is inserted only when this customer has a non-empty address map, so
                // the Street row exists before the first address row refers to it.
                if (!emptyStreetInserted && addresses != null && !addresses.isEmpty()) {
                    emptyStreetInserted = true;
                    insertEmptyStreet();
                }
                formCustomerAddressesList(addresses, addressCurrentId, entity.getId(), EMPTY_STREET_ID);
            }
        }
    }

    /**
     * Writes one row per map entry, where map keys are entry numbers and values hold the email
     * text. The comment column is always empty. If no key equals mainEmailIndex, no email is
     * marked main, and an empty map writes nothing.
     */
    private void formCustomerEmailsList(@NotNull Map<XMLValue, XMLValue> emails, int mainEmailIndex, @NotNull Guid customerId) {
        for (Map.Entry<XMLValue, XMLValue> email : emails.entrySet()) {
            int number = email.getKey().getIntValue();
            int isMain = number == mainEmailIndex ? 1 : 0;
            String emailString = email.getValue().getStringValue();
            new QueryBuilder(INSERT_EMAILS_QUERY, customerId, "", emailString, isMain)
                    .execute(getConnection());
        }
    }

    /**
     * Same scheme as emails: one row per entry, flag 1 only for the key equal to mainPhoneIndex,
     * and an empty comment.
     */
    private void formCustomerPhonesList(@NotNull Map<XMLValue, XMLValue> phones, int mainPhoneIndex, @NotNull Guid customerId) {
        for (Map.Entry<XMLValue, XMLValue> phone : phones.entrySet()) {
            int number = phone.getKey().getIntValue();
            int isMain = number == mainPhoneIndex ? 1 : 0;
            String phoneNumber = phone.getValue().getStringValue();
            new QueryBuilder(INSERT_PHONES_QUERY, customerId, "", isMain, phoneNumber)
                    .execute(getConnection());
        }
    }

    /**
     * Unlike phones and emails, each map value here is a structure, and its address and region
     * properties are read.
     */
    private void formCustomerAddressesList(@NotNull Map<XMLValue, XMLValue> addresses,
                                           int mainAddressIndex,
                                           @NotNull Guid customerId,
                                           @NotNull Guid emptyStreetId) {
        for (Map.Entry<XMLValue, XMLValue> address : addresses.entrySet()) {
            int number = address.getKey().getIntValue();
            int isMain = number == mainAddressIndex ? 1 : 0;
            String addressString = address.getValue().getProperty("address").getStringValue();
            Guid regionId = address.getValue().getProperty("region").getGuidValue();
            // Старый адрес уходит в доп. информацию, строение, квартира, дом и улица заполняются заглушками
            new QueryBuilder(INSERT_ADDRESSES_QUERY, customerId, addressString, isMain, regionId, emptyStreetId)
                    .execute(getConnection());
        }
    }

    /**
     * Inserts the shared street with a null last-modify node, the DAO's transaction revision and
     * deleted set to 1.
     */
    private void insertEmptyStreet() {
        int revision = getXmlDao().getTransactionRevision();
        new QueryBuilder(INSERT_EMPTY_STREET, EMPTY_STREET_ID, null, revision, 1, "Нет улицы")
                .execute(getConnection());
    }

    /**
     * Only Customer is dropped explicitly; the four other tables go through createOrAlterTable
     * alone.
     */
    private void createTables() {
        if (DBUtil.tableExists(getConnection(), "Customer"))
            DBUtil.dropTable(getConnection(), "Customer");
        DBUtil.createOrAlterTable(
                getConnection(), "Customer",
                Pair.create("id", "uniqueidentifier not null primary key"),
                Pair.create("cardNumber", "nvarchar(255)"),
                Pair.create("comment", "nvarchar(255)"),
                Pair.create("name", "nvarchar(255) not null"),
                Pair.create("nick", "nvarchar(255)"),
                Pair.create("surname", "nvarchar(255)"),
                Pair.create("revision", "int not null"),
                Pair.create("lastModifyNode", "uniqueidentifier"),
                Pair.create("discountCardType", "uniqueidentifier"),
                Pair.create("deleted", "tinyint")
        );
        // Child tables link back to a customer only through customerId and declare no primary key.
        DBUtil.createOrAlterTable(
                getConnection(), "CustomersAddresses",
                Pair.create("customerId", "uniqueidentifier not null"),
                Pair.create("addresses_element_street_id", "uniqueidentifier"),
                Pair.create("addresses_element_region", "uniqueidentifier"),
                Pair.create("addresses_element_isMainAddress", "tinyint"),
                Pair.create("addresses_element_house", "nvarchar(255)"),
                Pair.create("addresses_element_flat", "nvarchar(255)"),
                Pair.create("addresses_element_building", "nvarchar(255)"),
                Pair.create("addresses_element_additionalInfo", "nvarchar(255)")
        );
        DBUtil.createOrAlterTable(
                getConnection(), "CustomersEmails",
                Pair.create("customerId", "uniqueidentifier not null"),
                Pair.create("emails_element_isMain", "tinyint"),
                Pair.create("emails_element_email", "nvarchar(255)"),
                Pair.create("emails_element_comment", "nvarchar(255)")
        );
        DBUtil.createOrAlterTable(
                getConnection(), "CustomersPhones",
                Pair.create("customerId", "uniqueidentifier not null"),
                Pair.create("phones_element_isMain", "tinyint"),
                Pair.create("phones_element_phoneNumber", "nvarchar(255)"),
                Pair.create("phones_element_comment", "nvarchar(255)")
        );
        // Street columns match INSERT_EMPTY_STREET. Name is not null, so the placeholder row must
        // supply one.
        DBUtil.createOrAlterTable(
                getConnection(), "Street",
                Pair.create("id", "uniqueidentifier not null primary key"),
                Pair.create("lastModifyNode", "uniqueidentifier null"),
                Pair.create("revision", "int not null"),
                Pair.create("deleted", "tinyint null"),
                Pair.create("name", "nvarchar(255) not null")
        );
    }

}
