/*
 * Runs the upgrade scripts of releases 3.0 to 3.3 against a scratch database and checks what they
 * leave behind, then checks the DBUtil column helpers those scripts build on. The first test seeds
 * entities and raw tables in their old shapes and passes the scripts under test to
 * markExecutedExcept. It then runs one chain-edition upgrade and reads back entity XML, rows and
 * information_schema. The second test drives DBUtil directly on one table, and each of its steps
 * depends on the state the previous one left.
 */
package resto.db.upgrade.script.v3_0;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.upgrade.TestDatabase;
import resto.db.upgrade.XMLValue;
import resto.db.upgrade.script.v3_1.AddPredefinedDeliveriesReports;
import resto.db.upgrade.script.v3_1.ChangeOlapReportType;
import resto.db.upgrade.script.v3_2.CreateDefaultCity;
import resto.db.upgrade.script.v3_2.ReplaceSingleAgentAddressWithCollection;
import resto.db.upgrade.script.v3_3.RefactorBudgetPlansTables;
import resto.utils.Pair;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class Releases3x0To3x3Test {

    @Test
    void scriptsRunFromTheStartOnAChainServer() throws Exception {
        try (TestDatabase db = new TestDatabase()) {
            // UpgradeDefaultDocumentTimesWithServiceDocuments adds the missing service document time only.
            UUID admin = db.entity("User", "<name>admin</name>");
            // The administrator set here is later expected as the owner of every delivery report
            // the upgrade creates.
            UUID cafeSetup = db.entity("CafeSetup", "<administrator>" + admin + "</administrator><docSettings><defaultDocumentTimes>"
                    + "<k>OUTGOING_SERVICE</k><v><documentTime><minutes>60</minutes></documentTime><useCurrentTime>true</useCurrentTime></v>"
                    + "</defaultDocumentTimes></docSettings>");
            // CreateDefaultCity: streets get a not null city, the default one.
            db.execute("CREATE TABLE Street (id uuid PRIMARY KEY, name varchar(255))");
            db.execute("INSERT INTO Street VALUES (?, 'Main')", UUID.randomUUID());
            // RefactorBudgetPlansTables: year and dateFrom become startDate and periodInBudget, items move to budget accounts.
            db.execute("CREATE TABLE BudgetPlan (id uuid, year int)");
            // Year 2015 is expected to turn into a startDate of 2015-01-01 00:00.
            db.execute("INSERT INTO BudgetPlan VALUES (?, 2015)", UUID.randomUUID());
            db.execute("CREATE TABLE BudgetPlanItem (id uuid, counterAccount uuid, conception uuid, dateFrom timestamp)");
            UUID rent = db.entity("Account", "<type>EXPENSES</type><name>Rent</name>");
            UUID closed = db.entity("Account", "<type>CASH</type><name>Old</name><deleted>true</deleted>");
            // The first item points at a live expense account and the second at a deleted cash
            // account. Only the rent item is expected to remain, and its dateFrom of 2015-03-05
            // gives periodInBudget 3.
            db.execute("INSERT INTO BudgetPlanItem VALUES (?, ?, NULL, '2015-03-05'), (?, ?, NULL, '2015-04-05')",
                    UUID.randomUUID(), rent, UUID.randomUUID(), closed);
            // UpgradePointOfSalesFromSingleToCollection: a null override stays null; ChangeOlapReportType replaces the old type;
            // ReplaceSingleAgentAddressWithCollection: the address text becomes the one item, unchanged.
            UUID pos = UUID.randomUUID();
            // Key a holds an explicit null and key b a point of sale id; only b's value is
            // expected to become a one-item list.
            UUID group = db.entity("Group", "<fiscalGroupOverride><k>a</k><v null=\"1\"/><k>b</k><v>" + pos + "</v></fiscalGroupOverride>");
            UUID sales = db.entity("OlapReportSetting", "<reportId>salesOlapConfig</reportId><reportType>OLD</reportType>");
            // The ampersand is escaped in the stored XML and must stay escaped after the text
            // moves into addresses.
            UUID agent = db.entity("Agent", "<addr>Smith &amp; Sons, 5</addr>");
            db.markExecutedExcept(UpgradeDefaultDocumentTimesWithServiceDocuments.class, AddPredefinedDeliveriesReports.class,
                    CreateDefaultCity.class, RefactorBudgetPlansTables.class, UpgradePointOfSalesFromSingleToCollection.class,
                    ChangeOlapReportType.class, ReplaceSingleAgentAddressWithCollection.class);

            // The upgrade must report 0; the chain edition is passed as an argument.
            assertEquals(0, db.upgrade("edition=chain"));

            XMLValue times = XMLValue.fromOuterXml(db.xml(cafeSetup)).getProperty("docSettings").getProperty("defaultDocumentTimes");
            Map<String, String> timesByType = new HashMap<>();
            // Keys are read as text and values kept as raw XML, so the comparison covers both
            // minutes and useCurrentTime of each entry.
            times.getMapValue().forEach((type, time) -> timesByType.put(type.getStringValue(), time.getXml()));
            assertEquals(Map.of(
                    "OUTGOING_SERVICE", "<v><documentTime><minutes>60</minutes></documentTime><useCurrentTime>true</useCurrentTime></v>",
                    "INCOMING_SERVICE", "<v><documentTime><minutes>540</minutes></documentTime><useCurrentTime>false</useCurrentTime></v>"),
                    timesByType);
            // The CafeSetup's revision is expected to be 42 once the script has saved it.
            assertEquals(42, db.value("SELECT revision FROM entity WHERE id = ?", cafeSetup));

            // The null entry stays a null element, and b's id is wrapped in a single i element.
            assertEquals("<r><fiscalGroupOverride><k>a</k><v null=\"1\"></v><k>b</k><v><i>" + pos + "</i></v></fiscalGroupOverride></r>", db.xml(group));
            assertEquals("<r><reportId>salesOlapConfig</reportId><reportType>SALES</reportType></r>", db.xml(sales));
            assertEquals("<r><addresses><i>Smith &amp; Sons, 5</i></addresses></r>", db.xml(agent));

            Map<Object, Object> reportNames = new HashMap<>();
            // Every OlapReportSetting other than the pre-existing sales report is taken to be one
            // the upgrade created.
            for (Map<String, Object> row : db.rows("SELECT id, xml FROM entity WHERE type = 'OlapReportSetting' AND id <> ?", sales)) {
                XMLValue report = XMLValue.fromOuterXml((String) row.get("xml"));
                assertEquals(admin.toString(), report.getProperty("owner").getStringValue());
                reportNames.put(report.getProperty("systemName").getStringValue(), report.getProperty("name").getStringValue());
                // Only this report is compared in full; the others are checked by owner and name
                // only.
                if ("deliveriesByDepartments".equals(report.getProperty("systemName").getStringValue())) {
                    assertEquals("<r><id>" + row.get("id") + "</id><name>Deliveries by department</name><reportType>DELIVERIES</reportType>"
                            + "<isShared>true</isShared><systemName>deliveriesByDepartments</systemName>"
                            + "<groupByRowFields><i>OpenDate</i></groupByRowFields>"
                            + "<groupByColFields><i>Delivery.IsDelivery</i><i>Department</i></groupByColFields>"
                            + "<aggregateFields><i>UniqOrderId.OrdersCount</i><i>DishDiscountSumInt</i></aggregateFields>"
                            + "<filters><k>Delivery.IsDelivery</k><v cls=\"FilterIncludeValuesCriteria\"><values>"
                            + "<i cls=\"java.lang.String\">Delivery order</i></values></v></filters><owner>" + admin + "</owner></r>",
                            row.get("xml"));
                }
            }
            // Comparing the whole map proves the created reports carry exactly these ten
            // systemNames, each with its expected name.
            assertEquals(Map.of("deliveriesCommon", "Deliveries overview", "deliveriesByCouriers", "Deliveries by courier",
                    "deliveriesByDepartments", "Deliveries by department", "deliveriesByExternalSources", "Deliveries by external source",
                    "deliveriesByHours", "Deliveries by hour", "deliveriesByStreets", "Deliveries by street",
                    "deliveriesByDishes", "Deliveries by dish", "deliveriesByCancelCauses", "Deliveries by cancellation reason",
                    "deliveriesByCustomers", "Deliveries by customer", "deliveriesByOperators", "Deliveries by operator"), reportNames);

            // The default city's id is derived from a fixed name, so the test can predict it
            // without reading it back.
            UUID defaultCity = Guid.named("DEFAULT_CITY").toUUID();
            assertEquals("<r><id>" + defaultCity + "</id><name>Default city</name></r>", db.xml(defaultCity));
            // The one street present before the upgrade now points at that city.
            assertEquals(defaultCity, db.value("SELECT city FROM Street"));
            assertEquals("NO", db.value("SELECT is_nullable FROM information_schema.columns WHERE table_name = 'street' AND column_name = 'city'"));

            assertEquals(Timestamp.valueOf("2015-01-01 00:00:00"), db.value("SELECT startDate FROM BudgetPlan"));
            // Only the rent item is left. Its counter account is the id named from the rent
            // account's id plus budgetItem, its valueType is 0, and its null conception becomes
            // the NO_CONCEPTION id.
            assertEquals(List.of(Map.of("counteraccount", Guid.named(rent + "budgetItem").toUUID(), "periodinbudget", 3, "valuetype", 0,
                            "conception", Guid.named("NO_CONCEPTION").toUUID())),
                    db.rows("SELECT counterAccount, periodInBudget, valueType, conception FROM BudgetPlanItem"));
            // Both the old year column and the old dateFrom column must be gone.
            assertFalse(DBUtil.columnExists(db.connection, "BudgetPlan", "year") || DBUtil.columnExists(db.connection, "BudgetPlanItem", "dateFrom"));
            // One for the expense account, eight report groups, three monthly indicators.
            assertEquals(12L, db.value("SELECT COUNT(*) FROM entity WHERE type = 'BudgetPlanItemAccount'"));
        }
    }

    @Test
    void columnHelpersTranslateMsSqlTypesAndFillOnlyNulls() throws Exception {
        try (TestDatabase db = new TestDatabase()) {
            UUID kept = UUID.randomUUID();
            // MS SQL type names are passed in. The assertions below expect uniqueidentifier as
            // uuid, nvarchar as varchar and tinyint as int2.
            DBUtil.createOrAlterTable(db.connection, "Guest",
                    Pair.create("id", "uniqueidentifier not null primary key"), Pair.create("name", "nvarchar(255)"));
            // Both rows are inserted with a null name, and kind doesn't exist yet.
            db.execute("INSERT INTO Guest (id) VALUES (?), (?)", kept, UUID.randomUUID());
            // Only the missing column is added to an existing table.
            DBUtil.createOrAlterTable(db.connection, "Guest",
                    Pair.create("id", "uniqueidentifier not null primary key"), Pair.create("kind", "tinyint"));
            // Only the first row gets a kind; the other stays null, so fillColumn has exactly one
            // null to fill.
            db.execute("UPDATE Guest SET kind = 5 WHERE id = ?", kept);

            // The null kind becomes 1 while the 5 stays, and the column is expected to be NOT NULL
            // afterwards.
            DBUtil.fillColumn(db.connection, "Guest", "kind", "tinyint", false, "1");

            // name survives the second createOrAlterTable call even though that call lists only id
            // and kind.
            assertEquals(List.of(Map.of("column_name", "id", "udt_name", "uuid", "is_nullable", "NO"),
                            Map.of("column_name", "name", "udt_name", "varchar", "is_nullable", "YES"),
                            Map.of("column_name", "kind", "udt_name", "int2", "is_nullable", "NO")),
                    db.rows("SELECT column_name, udt_name, is_nullable FROM information_schema.columns WHERE table_name = 'guest' ORDER BY ordinal_position"));
            assertEquals(List.of(1, 5), db.rows("SELECT kind FROM Guest ORDER BY kind").stream().map(row -> row.get("kind")).toList());

            // After this call with false, kind is expected to be nullable again.
            DBUtil.alterColumnIfExists(db.connection, "Guest", "kind", "tinyint", false);
            // This names a column that doesn't exist; the test only goes on if the call doesn't
            // throw.
            DBUtil.alterColumnIfExists(db.connection, "Guest", "missing", "int", true);
            assertFalse(DBUtil.isColumnNotNull(db.connection, "Guest", "kind"));
            // id keeps its NOT NULL from the primary key.
            assertTrue(DBUtil.isColumnNotNull(db.connection, "Guest", "id"));
        }
    }
}
