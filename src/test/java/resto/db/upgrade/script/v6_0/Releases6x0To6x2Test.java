/*
 * Runs the upgrade scripts of releases 6.0 through 6.2 on one test database. The test seeds
 * invoice and return item tables, payrolls and several XML entities, marks every other script as
 * executed, and runs a single upgrade pass. The assertions then read entity properties through the
 * property helper and check the new or corrected table columns. Price and date results are traced
 * from the seeded numbers.
 */
package resto.db.upgrade.script.v6_0;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import resto.db.PredefinedGuids;
import resto.db.upgrade.TestDatabase;
import resto.db.upgrade.XMLValue;
import resto.db.upgrade.script.v6_1.SetOperationalDaySettingsToDepartmentFromCafeSetupUpgrade;
import resto.db.upgrade.script.v6_2.AddPredefinedProductItemCategory;
import resto.db.upgrade.script.v6_2.AddPriceWithoutNdsToAbstractInvoiceItem;
import resto.db.upgrade.script.v6_2.ChangeIncomePriceReturnedInvoiceUpgrade;
import resto.db.upgrade.script.v6_2.FixLastPayrollDateToUpgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

class Releases6x0To6x2Test {

    @Test
    void scriptsChangeEntitiesAndTablesFromTheUpgradersStart() throws Exception {
        try (TestDatabase db = new TestDatabase()) {
            db.execute("CREATE TABLE IncomingInvoiceItem (id int, invoice_id uuid, num int, product uuid, price numeric, amount numeric, "
                    + "discountSum numeric, ndsPercent numeric)");
            db.execute("CREATE TABLE ReturnedInvoice (id uuid, incomingInvoiceId uuid, storeCostAffected boolean)");
            db.execute("CREATE TABLE ReturnedInvoiceItem (id int, invoice_id uuid, product uuid, price numeric, amount numeric, "
                    + "discountSum numeric, ndsPercent numeric, incomePrice numeric)");
            UUID incoming = UUID.randomUUID(), returned = UUID.randomUUID(), productA = UUID.randomUUID(), productB = UUID.randomUUID();
            db.execute("INSERT INTO ReturnedInvoice VALUES (?, ?, true)", returned, incoming);
            // Item 1 carries a discount of 20 and 20% NDS, item 2 has NULL discount and NDS, and
            // item 3 has zeros; items 2 and 3 are both for productB.
            db.execute("INSERT INTO IncomingInvoiceItem VALUES (1, ?, 1, ?, 120, 2, 20, 20), (2, ?, 2, ?, 50, 1, NULL, NULL), (3, ?, 3, ?, 60, 1, 0, 0)",
                    incoming, productA, incoming, productB, incoming, productB);
            // Items 1 and 2 return productB from the linked incoming invoice, while item 3 returns
            // a product that does not appear in it.
            db.execute("INSERT INTO ReturnedInvoiceItem VALUES (1, ?, ?, 60, 1, 0, 0, 1), (2, ?, ?, 99, 1, 0, 0, 1), (3, ?, ?, 5, 1, 0, 0, 7)",
                    returned, productB, returned, productB, returned, UUID.randomUUID());
            db.execute("CREATE TABLE Payroll (id uuid, department uuid, dateFrom timestamp, dateTo timestamp, status int)");
            UUID department = UUID.randomUUID(), otherDepartment = UUID.randomUUID();
            // The department's second payroll starts where the first ends and runs to 2019-03-01
            // 00:00; the other department's payroll already ends one second before midnight.
            db.execute("INSERT INTO Payroll VALUES (gen_random_uuid(), ?, '2019-01-01', '2019-02-01', 1), (gen_random_uuid(), ?, '2019-02-01', '2019-03-01', 1), "
                    + "(gen_random_uuid(), ?, '2019-02-02', '2019-03-01 23:59:59', 1)", department, department, otherDepartment);

            // A cash register with a null status is expected to become DISCONNECTED, with revision
            // 42.
            UUID cashRegister = db.entity("CashRegister", "<status null=\"1\"/>");
            // A null creation date is replaced by 1900-01-01.
            UUID store = db.entity("Store", "<created null=\"1\"/>");
            // The business-day and operational-day settings held in CafeSetup are the values the
            // department is expected to receive.
            db.entity("CafeSetup", "<businessDateSettings><dayStartTime><minutes>300</minutes></dayStartTime><firstDayOfWeek>5</firstDayOfWeek></businessDateSettings>"
                    + "<operationalDaySettings><dayCloseTime><minutes>1000</minutes></dayCloseTime><displayEmployee>false</displayEmployee></operationalDaySettings>");
            UUID departmentEntity = db.entity("Department", "<name>d</name>");
            // A dish without an item category gets the predefined goods category.
            UUID dish = db.entity("Product", "<type>DISH</type><itemCategory null=\"1\"/>");
            // All scripts apart from these seven are marked as executed, so the upgrade runs only
            // them.
            db.markExecutedExcept(SetEvotorConnectionStatusToCashRegisterUpgrade.class, FixEntityDateCreatedUpgrade.class,
                    SetOperationalDaySettingsToDepartmentFromCafeSetupUpgrade.class, AddPredefinedProductItemCategory.class,
                    AddPriceWithoutNdsToAbstractInvoiceItem.class, ChangeIncomePriceReturnedInvoiceUpgrade.class, FixLastPayrollDateToUpgrade.class);

            assertEquals(0, db.upgrade());

            assertEquals("DISCONNECTED", property(db, cashRegister, "status"));
            assertEquals(42, db.value("SELECT revision FROM entity WHERE id = ?", cashRegister));
            assertEquals("1900-01-01T00:00:00.000", property(db, store, "created"));
            assertEquals(Arrays.asList("300", "5", "1000", "false"), Arrays.asList(
                    property(db, departmentEntity, "businessDateSettings/dayStartTime/minutes"),
                    property(db, departmentEntity, "businessDateSettings/firstDayOfWeek"),
                    property(db, departmentEntity, "operationalDaySettings/dayCloseTime/minutes"),
                    property(db, departmentEntity, "operationalDaySettings/displayEmployee")));
            assertEquals(PredefinedGuids.PRODUCT_ITEM_CATEGORY_GOODS.getId().toString(), property(db, dish, "itemCategory"));
            // (120 - 20 / 2) / 1.2 rounded to the default 2 digits.
            assertEquals(new BigDecimal("91.67"), ((BigDecimal) db.value("SELECT priceWithoutNds FROM IncomingInvoiceItem WHERE id = 1")).stripTrailingZeros());
            // Item 1 gets 60, the price of the matching incoming productB item 3; item 2 gets 50
            // from incoming item 2; item 3, whose product is not in the invoice, keeps 7.
            assertEquals(Arrays.asList(60L, 50L, 7L), Arrays.asList(
                    ((BigDecimal) db.value("SELECT incomePrice FROM ReturnedInvoiceItem WHERE id = 1")).longValueExact(),
                    ((BigDecimal) db.value("SELECT incomePrice FROM ReturnedInvoiceItem WHERE id = 2")).longValueExact(),
                    ((BigDecimal) db.value("SELECT incomePrice FROM ReturnedInvoiceItem WHERE id = 3")).longValueExact()));
            // The last payroll's 2019-03-01 00:00 becomes one second earlier, 2019-02-28 23:59:59,
            // while the value that already ended at 23:59:59 is unchanged.
            assertEquals(Arrays.asList(Timestamp.valueOf("2019-02-28 23:59:59"), Timestamp.valueOf("2019-03-01 23:59:59")), Arrays.asList(
                    db.value("SELECT MAX(dateTo) FROM Payroll WHERE department = ?", department),
                    db.value("SELECT dateTo FROM Payroll WHERE department = ?", otherDepartment)));
        }
    }

    /**
     * The path may contain slashes to reach nested properties, for example
     * businessDateSettings/firstDayOfWeek.
     */
    private static String property(TestDatabase db, UUID id, String path) throws Exception {
        return XMLValue.fromOuterXml(db.xml(id)).getProperty(path).getStringValue();
    }
}
