/*
 * Runs the upgrade scripts of releases 6.3 and 6.4 on one test database and checks their effect,
 * and separately tests slash paths in XMLValue.tryGetProperty. Sales documents, tokens, item sale
 * events with discount XML, production order blanks and a restaurant section are seeded, and all
 * other scripts are marked as executed before a single upgrade pass. The values helper turns a row
 * of the new discount table into comparable longs.
 */
package resto.db.upgrade.script.v6_3;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import resto.db.upgrade.TestDatabase;
import resto.db.upgrade.XMLValue;
import resto.db.upgrade.script.v6_4.ConvertDiscountSumsToIseDiscountsUpgrade;
import resto.db.upgrade.script.v6_4.FixEnumCashRegisterTokenTerminalTokenStatusUpgrade;
import resto.db.upgrade.script.v6_4.SetRestaurantSectionPrintKitchenBarcodeTypeUpgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class Releases6x3To6x4Test {

    @Test
    void scriptsChangeEntitiesAndTablesFromTheUpgradersStart() throws Exception {
        try (TestDatabase db = new TestDatabase()) {
            db.execute("CREATE TABLE AccountingTransaction (id uuid, documentId uuid)");
            db.execute("CREATE TABLE SalesDocument (id uuid, status int, sessionId uuid, comment varchar(255))");
            UUID withoutTransactions = UUID.randomUUID(), withTransactions = UUID.randomUUID();
            // Document c has status 1 and no transactions, while document d has status 2 and gets
            // a transaction just below.
            db.execute("INSERT INTO SalesDocument VALUES (?, 1, gen_random_uuid(), 'c'), (?, 2, gen_random_uuid(), 'd')", withoutTransactions, withTransactions);
            db.execute("INSERT INTO AccountingTransaction VALUES (gen_random_uuid(), ?)", withTransactions);
            db.execute("CREATE TABLE CashRegisterToken (id int, status int)");
            // Status 1 is a known code, but 7 is not.
            db.execute("INSERT INTO CashRegisterToken VALUES (1, 1), (2, 7)");
            db.execute("CREATE TABLE ItemSaleEvent (id uuid, \"date\" timestamp, revision int, discountSums text, dishAmount numeric)");
            UUID discountType = db.entity("DiscountCardType", "<percent>10</percent>");
            UUID january = UUID.randomUUID(), march = UUID.randomUUID();
            // January has a positive sum of 15 for 2 dishes, March a negative sum of -5 with no
            // dish amount, and the May event has no sums, so it yields no discount row.
            db.execute("INSERT INTO ItemSaleEvent VALUES (?, '2019-01-31 23:30', 3, ?, 2), (?, '2019-03-01', 4, ?, NULL), (gen_random_uuid(), '2019-05-05', 5, NULL, 1)",
                    january, "<r><sums><k>" + discountType + "</k><v>15</v></sums></r>", march, "<r><sums><k>" + discountType + "</k><v>-5</v></sums></r>");

            UUID department = UUID.randomUUID();
            // Both blanks belong to one department; the first runs to 2100 and the second starts
            // on 2020-03-10 with no end.
            UUID first = db.entity("ProductionOrderBlank", "<department>" + department + "</department><dateStart>2020-03-01T00:00:00.000</dateStart>"
                    + "<dateEnd>2100-01-01T00:00:00.000</dateEnd>");
            UUID last = db.entity("ProductionOrderBlank", "<department>" + department + "</department><dateStart>2020-03-10T00:00:00.000</dateStart>");
            UUID section = db.entity("RestaurantSection", "<printKitchenChequeBarcode>true</printKitchenChequeBarcode>");
            // These five scripts are the only ones left unmarked, so the upgrade below runs them
            // and nothing else.
            db.markExecutedExcept(FixReprocessedDocumentsUpgrade.class, SetProductionOrderBlankDateEndUpgrade.class,
                    ConvertDiscountSumsToIseDiscountsUpgrade.class, FixEnumCashRegisterTokenTerminalTokenStatusUpgrade.class,
                    SetRestaurantSectionPrintKitchenBarcodeTypeUpgrade.class);

            assertEquals(0, db.upgrade());

            // The document without transactions goes to status 2 and the one with transactions
            // goes back to 0, each with a note appended to its comment.
            assertEquals(Arrays.asList(2, "c Deleted by upgrade: session document without transactions", 0, "d Restored by upgrade: session document with transactions"),
                    Arrays.asList(db.value("SELECT status FROM SalesDocument WHERE id = ?", withoutTransactions),
                            db.value("SELECT comment FROM SalesDocument WHERE id = ?", withoutTransactions),
                            db.value("SELECT status FROM SalesDocument WHERE id = ?", withTransactions),
                            db.value("SELECT comment FROM SalesDocument WHERE id = ?", withTransactions)));
            // Status 1 becomes the name REVOKED, while the unknown 7 is kept as the text 7.
            assertEquals(Arrays.asList("REVOKED", "7"), Arrays.asList(
                    db.value("SELECT trim(status) FROM CashRegisterToken WHERE id = 1"), db.value("SELECT trim(status) FROM CashRegisterToken WHERE id = 2")));
            List<Map<String, Object>> discounts = db.rows("SELECT itemSaleEventId, discountType, discountSum, increaseSum, dishAmount, isDiscount, revision "
                    + "FROM ItemSaleEventDiscount ORDER BY revision");
            // Only the two events with sums produce discount rows, and ordering them by revision
            // puts January first.
            assertEquals(2, discounts.size());
            assertEquals(Arrays.asList(january, discountType, 15L, 0L, 2L, true, 3), values(discounts.get(0)));
            // A negative sum of -5 becomes an increase of 5 with isDiscount false, and the NULL
            // dish amount becomes 0.
            assertEquals(Arrays.asList(march, discountType, 0L, 5L, 0L, false, 4), values(discounts.get(1)));
            // The event's date is copied into the discount row.
            assertEquals(Timestamp.valueOf("2019-01-31 23:30:00"), db.value("SELECT itemSaleEventDate FROM ItemSaleEventDiscount WHERE revision = 3"));
            // The first blank now ends the day before the next blank starts: 2020-03-10 minus one
            // day is 2020-03-09.
            assertEquals("2020-03-09T00:00:00.000", XMLValue.fromOuterXml(db.xml(first)).getProperty("dateEnd").getStringValue());
            // The latest blank still has no dateEnd.
            assertNull(XMLValue.fromOuterXml(db.xml(last)).tryGetProperty("dateEnd"));
            // printKitchenChequeBarcode true is replaced by printKitchenBarcodeType PER_DISH.
            assertEquals("<r><printKitchenBarcodeType>PER_DISH</printKitchenBarcodeType></r>", db.xml(section));
        }
    }

    @Test
    void propertyNamesWithSlashesArePathsOfNestedProperties() {
        XMLValue account = XMLValue.fromOuterXml("<r><name><currentResourceId>DbSetup_Account_otherIncome</currentResourceId></name><code>4.04</code></r>");

        assertEquals("DbSetup_Account_otherIncome", account.tryGetProperty("name/currentResourceId").getStringValue());
        // A path through a text-only property, or through a missing one, gives null rather than an
        // error.
        assertNull(account.tryGetProperty("code/currentResourceId"));
        assertNull(account.tryGetProperty("missing/currentResourceId"));
    }

    private static List<Object> values(Map<String, Object> row) {
        // Keys are lower-case because the row maps are keyed by the column labels the database
        // returns; numeric columns come back as BigDecimal and are compared as exact longs.
        return Arrays.asList(row.get("itemsaleeventid"), row.get("discounttype"), ((BigDecimal) row.get("discountsum")).longValueExact(),
                ((BigDecimal) row.get("increasesum")).longValueExact(), ((BigDecimal) row.get("dishamount")).longValueExact(),
                row.get("isdiscount"), row.get("revision"));
    }
}
