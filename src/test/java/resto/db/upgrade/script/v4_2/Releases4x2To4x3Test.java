/*
 * Runs the upgrade scripts of releases 4.2 and 4.3 on one fresh test database and checks what each
 * leaves behind. Rows and XML entities are seeded first, every other script is marked as already
 * executed, and a single upgrade pass then runs only the five listed scripts. The assertions
 * afterwards read the rewritten XML, table columns and the information schema to confirm each
 * script's effect.
 */
package resto.db.upgrade.script.v4_2;

import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import resto.db.upgrade.TestDatabase;
import resto.db.upgrade.script.v4_3.FixEgaisIncomingInvoiceDepartmentIdUpgrade;
import resto.db.upgrade.script.v4_3.FixImportedFromRKeeperOrderDatesUpgrade;
import resto.db.upgrade.script.v4_3.FixPriceListItemDateToUpgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class Releases4x2To4x3Test {

    @Test
    void scriptsOfReleases4x2And4x3RunFromTheStart() throws Exception {
        // The database is closed by try-with-resources, so each run starts from a new one.
        try (TestDatabase db = new TestDatabase()) {
            // Seeds a sales report that groups and filters by OpenDate; one filter value is a
            // dotted date, the other is not a date at all.
            UUID setting = db.entity("OlapReportSetting", "<reportType>SALES</reportType><groupByRowFields><i>OpenDate</i><i>Other</i></groupByRowFields>"
                    + "<filters><k>OpenDate</k><v cls=\"FilterIncludeValuesCriteria\"><values><i>2015.03.07</i><i>bad</i></values></v></filters>");
            // Of the three containers, only the last one has no num, so it is the one the script
            // has to fill in.
            UUID product = db.entity("Product", "<containers><i><num>2</num></i><i><num>x</num></i><i></i></containers>");
            // The department's only EGAIS connection has fsRarId R1, which is the id the invoices
            // below are matched against.
            UUID department = db.entity("Department", "<egaisConnectionsSettings><connections><i><fsRarId>R1</fsRarId></i></connections></egaisConnectionsSettings>");
            db.execute("CREATE TABLE EgaisIncomingInvoice (id int, sourceRarId varchar(20), departmentId uuid)");
            // Invoices 1 and 2 share R1 with the department (invoice 2 already holds an unrelated
            // id), while invoice 3 uses R2, which no department has.
            db.execute("INSERT INTO EgaisIncomingInvoice VALUES (1, 'R1', NULL), (2, 'R1', ?), (3, 'R2', NULL)", UUID.randomUUID());
            // A payment after midnight and its sale before it: both move to the day the session closed.
            db.execute("CREATE TABLE OrderPaymentEvent (id uuid, \"order\" uuid, \"date\" timestamp, session_id uuid)");
            db.execute("CREATE TABLE ItemSaleEvent (orderId uuid, \"date\" timestamp)");
            db.execute("CREATE TABLE UserActionEvent (session_id uuid, dtype varchar(5), \"date\" timestamp)");
            UUID order = UUID.randomUUID();
            UUID session = UUID.randomUUID();
            // The payment is at 01:00 on the 2nd and its session's closing event, dtype CSE, is at
            // 23:30 on the 1st.
            db.execute("INSERT INTO OrderPaymentEvent VALUES (?, ?, '2020-01-02 01:00', ?)", UUID.randomUUID(), order, session);
            db.execute("INSERT INTO ItemSaleEvent VALUES (?, '2020-01-01 23:00')", order);
            db.execute("INSERT INTO UserActionEvent VALUES (?, 'CSE', '2020-01-01 23:30')", session);
            // FixPriceListItemDateToUpgrade: a price ends where the next one starts, the latest one where its document ends.
            db.execute("CREATE TABLE TreeMenuChangeDocument (id uuid, dateTo timestamp)");
            db.execute("CREATE TABLE PriceListItem (id int, department uuid, product uuid, dateFrom timestamp, dateTo timestamp, documentId uuid)");
            UUID document = UUID.randomUUID();
            db.execute("INSERT INTO TreeMenuChangeDocument VALUES (?, '2030-01-01')", document);
            // Item 1 starts on 2020-02-01's predecessor day and is followed by item 2 from
            // 2020-02-01; both currently end on 2020-03-01.
            db.execute("INSERT INTO PriceListItem VALUES (1, ?, ?, '2020-01-01', '2020-03-01', ?), (2, ?, ?, '2020-02-01', '2020-03-01', ?)",
                    department, product, document, department, product, document);
            // Only these five scripts are left unmarked, so the upgrade below runs them and
            // nothing else.
            db.markExecutedExcept(OlapReportSettingDateFieldUpgrade.class, AddNumToContainerUpgrade.class,
                    FixEgaisIncomingInvoiceDepartmentIdUpgrade.class, FixImportedFromRKeeperOrderDatesUpgrade.class,
                    FixPriceListItemDateToUpgrade.class);

            // The upgrade must finish with the result 0.
            assertEquals(0, db.upgrade());

            // Both OpenDate references become OpenDate.Typed, 2015.03.07 turns into a typed
            // java.util.Date at midnight, and the unparsable value bad is dropped from the filter.
            assertEquals("<r><reportType>SALES</reportType><groupByRowFields><i>OpenDate.Typed</i><i>Other</i></groupByRowFields>"
                    + "<filters><k>OpenDate.Typed</k><v cls=\"FilterIncludeValuesCriteria\"><values>"
                    + "<i cls=\"java.util.Date\">2015-03-07T00:00:00.000</i></values></v></filters></r>", db.xml(setting));
            // The empty container gets num 3, while the non-numeric x is kept as it was.
            assertEquals("<r><containers><i><num>2</num></i><i><num>x</num></i><i><num>3</num></i></containers></r>", db.xml(product));
            // The product's revision is expected to be 42 after the script rewrote it.
            assertEquals(42, db.value("SELECT revision FROM entity WHERE id = ?", product));
            assertEquals(department, db.value("SELECT departmentId FROM EgaisIncomingInvoice WHERE id = 1"));
            assertEquals(department, db.value("SELECT departmentId FROM EgaisIncomingInvoice WHERE id = 2"));
            // Invoice 3 stays without a department because no department has the fsRarId R2.
            assertNull(db.value("SELECT departmentId FROM EgaisIncomingInvoice WHERE id = 3"));
            // Both the payment and the sale end at midnight of 2020-01-01, not at the 23:30 of the
            // closing event.
            assertEquals(Timestamp.valueOf("2020-01-01 00:00:00"), db.value("SELECT \"date\" FROM OrderPaymentEvent"));
            assertEquals(Timestamp.valueOf("2020-01-01 00:00:00"), db.value("SELECT \"date\" FROM ItemSaleEvent"));
            // The helper table the script creates for this work must be gone once it finishes.
            assertEquals(0L, db.value("SELECT COUNT(*) FROM information_schema.tables WHERE table_name = 'tmpfiximportedfromrkeeperorderdatesupgrade'"));
            // Item 1 now ends where item 2 starts, on 2020-02-01; item 2, being the latest, takes
            // its document's dateTo of 2030-01-01.
            assertEquals(List.of(Timestamp.valueOf("2020-02-01 00:00:00"), Timestamp.valueOf("2030-01-01 00:00:00")),
                    List.of(db.value("SELECT dateTo FROM PriceListItem WHERE id = 1"), db.value("SELECT dateTo FROM PriceListItem WHERE id = 2")));
        }
    }
}
