/*
 * Runs the upgrade scripts of releases 5.4 and 5.5 on one test database and checks the effect of
 * each. Users, a legal person chain, user events, duplicated transfer item ids, street rows and
 * quality settings are seeded first, then all scripts except the six listed are marked as
 * executed, and one upgrade pass runs them. A second test drives PinCodeGenerator until every
 * possible code has been handed out.
 */
package resto.db.upgrade.script.v5_4;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import resto.db.upgrade.TestDatabase;
import resto.db.upgrade.script.v5_5.AddLocalRevisionToStreetUpgrade;
import resto.db.upgrade.script.v5_5.FixInternalTransferItemIdDuplicatesUpgrade;
import resto.db.upgrade.script.v5_5.ReportOfQualitySettingsNumberUpgrade;
import resto.utils.PinCodeGenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class Releases5x4To5x5Test {
    /**
     * The UUID that InternalTransfer.lastModifyNode is expected to hold after the duplicate ids
     * are fixed.
     */
    private static final String MARK = "f72497fd-f93d-b0f1-013b-65cc4f1b000b";

    @Test
    void scriptsRunFromTheStart() throws Exception {
        try (TestDatabase db = new TestDatabase()) {
            // SetUserExternalPinIfEmptyUpgrade: a blank PIN gets a free 4-digit one, the row keeping its revision.
            UUID blank = db.entity("User", "<externalPin></externalPin>");
            UUID set = db.entity("User", "<externalPin>1234</externalPin>");
            // UpdatePhoneGlnForInternalSupplierUpgrade: the supplier takes GLN and phone from the legal person above the store's parent.
            UUID jurPerson = db.entity("JurPerson", "<gln>4600000000001</gln><phone>+100</phone>");
            UUID department = db.entity("Department", "<parent>" + jurPerson + "</parent>");
            UUID supplier = db.entity("User", "<gln>old</gln>");
            // The chain is Store, then its npeParent department, then the department's parent
            // JurPerson, whose GLN and phone the supplier receives.
            db.entity("Store", "<representativeSupplier>" + supplier + "</representativeSupplier><npeParent>" + department
                    + "</npeParent><gln null=\"1\"></gln>");
            // RoundUserEventAttributeDatesUpgrade: milliseconds go to the MS SQL datetime grid.
            db.execute("CREATE TABLE UserEvent (id int, date timestamp)");
            // 12.345 rounds to 12.347 on the MS SQL datetime grid of .000, .003 and .007; 59.999
            // rounds up into the next minute, to 10:12:00.
            db.execute("INSERT INTO UserEvent VALUES (1, '2020-01-01 10:11:12.345'), (2, '2020-01-01 10:11:59.999')");
            // FixInternalTransferItemIdDuplicatesUpgrade: a transfer item with an invoice item's id gets a new one, in its transactions too.
            UUID shared = UUID.randomUUID(), own = UUID.randomUUID(), transfer = UUID.randomUUID(), invoice = UUID.randomUUID();
            db.execute("CREATE TABLE IncomingInvoiceItem (id uuid)");
            db.execute("INSERT INTO IncomingInvoiceItem VALUES (?)", shared);
            db.execute("CREATE TABLE InternalTransferItem (id uuid, transfer_id uuid)");
            // The item with id shared clashes with the invoice item, while own is unique and must
            // keep its id.
            db.execute("INSERT INTO InternalTransferItem VALUES (?, ?), (?, ?)", shared, transfer, own, transfer);
            db.execute("CREATE TABLE InternalTransfer (id uuid, lastModifyNode uuid)");
            db.execute("INSERT INTO InternalTransfer VALUES (?, ?)", transfer, UUID.randomUUID());
            db.execute("CREATE TABLE AccountingTransaction (id int, documentItemId uuid, documentId uuid)");
            // Transaction 1 belongs to the transfer and must follow the item's new id, while
            // transaction 2 belongs to the invoice and keeps shared.
            db.execute("INSERT INTO AccountingTransaction VALUES (1, ?, ?), (2, ?, ?)", shared, transfer, shared, invoice);
            // AddLocalRevisionToStreetUpgrade: rows get a positive revision part, a timestamp (1 for replicated ones) and an id.
            db.execute("CREATE EXTENSION IF NOT EXISTS \"uuid-ossp\"");
            db.execute("CREATE TABLE Street (id uuid, lastModifyNode uuid)");
            // The first row counts as replicated because it has a lastModifyNode; the second does
            // not.
            db.execute("INSERT INTO Street VALUES (gen_random_uuid(), gen_random_uuid()), (gen_random_uuid(), NULL)");
            // ReportOfQualitySettingsNumberUpgrade: a number without a value is left as it is.
            String qualitySettings = "<reportOfQualitySettings><certificateOfQualityReportNumber null=\"1\"></certificateOfQualityReportNumber>"
                    + "</reportOfQualitySettings>";
            UUID cafeSetup = db.entity("CafeSetup", qualitySettings);
            // These six scripts are the only ones left unmarked, so the upgrade below runs them
            // and nothing else.
            db.markExecutedExcept(SetUserExternalPinIfEmptyUpgrade.class, UpdatePhoneGlnForInternalSupplierUpgrade.class,
                    RoundUserEventAttributeDatesUpgrade.class, FixInternalTransferItemIdDuplicatesUpgrade.class, AddLocalRevisionToStreetUpgrade.class,
                    ReportOfQualitySettingsNumberUpgrade.class);

            assertEquals(0, db.upgrade());

            // The regex pulls the generated PIN out of the blank user's XML.
            String pin = db.xml(blank).replaceAll("<r><externalPin>(.*)</externalPin></r>", "$1");
            assertTrue(pin.matches("\\d{4}") && !pin.equals("1234"), pin);
            // The blank user's revision stays at 1 after its PIN is set, and the user who already
            // had a PIN is unchanged.
            assertEquals(Arrays.asList(1, "<r><externalPin>1234</externalPin></r>"),
                    Arrays.asList(db.value("SELECT revision FROM entity WHERE id = ?", blank), db.xml(set)));
            assertEquals("<r><gln>4600000000001</gln><phone>+100</phone></r>", db.xml(supplier));
            assertEquals("<r>" + qualitySettings + "</r>", db.xml(cafeSetup));

            assertEquals(Arrays.asList(Timestamp.valueOf("2020-01-01 10:11:12.347"), Timestamp.valueOf("2020-01-01 10:12:00")),
                    Arrays.asList(db.value("SELECT date FROM UserEvent WHERE id = 1"), db.value("SELECT date FROM UserEvent WHERE id = 2")));

            // The renamed item is the one whose id is not own.
            Object newId = db.value("SELECT id FROM InternalTransferItem WHERE id <> ?", own);
            assertNotEquals(shared, newId);
            // The temporary RestoTemp table must be empty once the script has finished.
            assertEquals(Arrays.asList(newId, shared, UUID.fromString(MARK), 0L), Arrays.asList(
                    db.value("SELECT documentItemId FROM AccountingTransaction WHERE id = 1"),
                    db.value("SELECT documentItemId FROM AccountingTransaction WHERE id = 2"),
                    db.value("SELECT lastModifyNode FROM InternalTransfer"), db.value("SELECT COUNT(*) FROM RestoTemp")));

            // The replicated street gets timestamp 1, both rows get a revisionPart between 1 and
            // 99999999 and a positive timestamp, and each row gets its own timestampId.
            assertEquals(Arrays.asList(1, 2L, 2L), Arrays.asList(
                    db.value("SELECT timestamp FROM Street WHERE lastModifyNode IS NOT NULL"),
                    db.value("SELECT COUNT(*) FROM Street WHERE revisionPart BETWEEN 1 AND 99999999 AND timestamp > 0"),
                    db.value("SELECT COUNT(DISTINCT timestampId) FROM Street")));
        }
    }

    @Test
    void pinGeneratorAvoidsTakenAndGivenCodesUntilNoneIsLeft() {
        // The taken codes are the digits 0 to 9 except 7.
        List<String> taken = IntStream.range(0, 10).filter(i -> i != 7).mapToObj(String::valueOf).collect(Collectors.toList());
        PinCodeGenerator generator = new PinCodeGenerator(taken, PinCodeGenerator.FULLY_EQUALS_PIN_CODE_COMPARATOR, false, 1);
        // The only one-digit code that is still free is 7, and once it has been given the next
        // call finds none left and throws.
        assertEquals("7", generator.generatePin());
        assertThrows(IllegalStateException.class, generator::generatePin);
    }
}
