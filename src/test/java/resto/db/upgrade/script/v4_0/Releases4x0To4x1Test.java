/*
 * Runs the 4.0 to 4.1 upgrade scripts from the start and checks what they leave in the database,
 * then checks locale support and bundle fallback on their own. The first test seeds keyless
 * collection tables, groups, named entities and incentive programs, and passes the scripts under
 * test to markExecutedExcept. It also puts a duplicate into UpgradeScripts before one upgrade call
 * runs them. The assertions then read back primary keys, indexes, rows and entity XML. The second
 * test needs no database.
 */
package resto.db.upgrade.script.v4_0;

import java.sql.Timestamp;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import resto.db.upgrade.TestDatabase;
import resto.db.upgrade.script.v4_1.flexible_localization.FlexibleLocalizationUpgrade;
import resto.localization.ResxMessageSource;
import resto.localization.RestoLocale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class Releases4x0To4x1Test {

    @Test
    void scriptsRunFromTheStart() throws Exception {
        try (TestDatabase db = new TestDatabase()) {
            // SetActualPKUpgrade: rows repeating a key go, an index on customerId too, and the tables get their keys.
            for (String table : List.of("CustomersAddresses", "CustomersEmails", "CustomersPhones")) {
                // Each collection table starts with no key and no uniqueness.
                db.execute("CREATE TABLE " + table + " (customerId uuid, list_index int, v varchar(10))");
            }
            db.execute("CREATE INDEX ix_emails_customer ON CustomersEmails (customerId)");
            UUID customer = UUID.randomUUID();
            // Two rows share list_index 0 for the same customer; 'a' is expected to remain and
            // 'again' to go.
            db.execute("INSERT INTO CustomersEmails VALUES (?, 0, 'a'), (?, 0, 'again'), (?, 1, 'b')", customer, customer, customer);
            db.execute("CREATE TABLE DeliveryModifiers (deliveryOrderItemId uuid, list_index int)");
            db.execute("CREATE TABLE DocumentNumberingState (id uuid)");
            db.execute("CREATE TABLE Delivery (id uuid)");
            // AddDepartmentToGroupUpgrade: the current node has no department, so the group's closed sessions tell it.
            UUID node = db.entity("ChainNode", "<name>n</name>");
            db.entity("ServerInstance", "<currentNode>" + node + "</currentNode>");
            UUID group = db.entity("Group", "<code>g</code>");
            UUID department = UUID.randomUUID();
            db.execute("CREATE TABLE UserActionEvent (session_group uuid, department uuid, dtype varchar(8))");
            // Both CSE rows name the same department; the OSE row names a different random one and
            // is expected to be ignored.
            db.execute("INSERT INTO UserActionEvent VALUES (?, ?, 'CSE'), (?, ?, 'CSE'), (?, ?, 'OSE')",
                    group, department, group, department, group, UUID.randomUUID());
            // FlexibleLocalizationUpgrade: names become localizable values, predefined ones get their resource ids.
            UUID unit = db.entity("MeasureUnit", "<name>kg</name>");
            UUID register = db.entity("CashRegister", "<friendlyName>Till 1</friendlyName>");
            // The code No concept is expected to become no_concept.
            UUID conception = db.entity("Conception", "<code>No concept</code>");
            UUID scale = db.entity("ScaleDevice", "<friendlyName null=\"1\"/>");
            // IncentiveProgramCookingPlaceToListUpgrade: the text becomes the one item; a converted program loses the old property.
            UUID program = db.entity("IncentiveProgram", "<cookingPlace>Bar &amp; Grill</cookingPlace>");
            // This program already has cookingPlaces, so only its old cookingPlace is expected to
            // be dropped.
            UUID converted = db.entity("IncentiveProgram", "<cookingPlaces><i>Bar</i></cookingPlaces><cookingPlace>Bar</cookingPlace>");
            db.markExecutedExcept(SetActualPKUpgrade.class, AddDepartmentToGroupUpgrade.class, FlexibleLocalizationUpgrade.class,
                    IncentiveProgramCookingPlaceToListUpgrade.class);
            // Dropping the key lets two rows for Old exist. The upgrade is expected to keep the
            // earlier one and give the table its key back.
            db.execute("ALTER TABLE UpgradeScripts DROP CONSTRAINT upgradescripts_pkey");
            db.execute("INSERT INTO UpgradeScripts VALUES ('Old', '2020-01-01', NULL), ('Old', '2021-01-01', NULL)");

            assertEquals(0, db.upgrade());

            assertEquals(List.of(Map.of("list_index", 0, "v", "a"), Map.of("list_index", 1, "v", "b")),
                    db.rows("SELECT list_index, v FROM CustomersEmails ORDER BY list_index"));
            // Only the primary key index is left, so ix_emails_customer must have been dropped.
            assertEquals(List.of(Map.of("indexname", "customersemails_pkey")), db.rows("SELECT indexname FROM pg_indexes WHERE tablename = 'customersemails'"));
            // The primary keys of every public table except entity are listed as table(columns),
            // ordered by table. DBVersion is expected to be keyed by serverId and UpgradeScripts
            // by executedScript.
            assertEquals("customersaddresses(customerid,list_index) customersemails(customerid,list_index) customersphones(customerid,list_index) "
                            + "dbversion(serverid) delivery(id) deliverymodifiers(deliveryorderitemid,list_index) documentnumberingstate(id) "
                            + "upgradescripts(executedscript)",
                    db.value("SELECT string_agg(t || '(' || c || ')', ' ' ORDER BY t) FROM (SELECT k.table_name t, "
                            + "string_agg(k.column_name, ',' ORDER BY k.ordinal_position) c FROM information_schema.table_constraints tc "
                            + "JOIN information_schema.key_column_usage k ON k.constraint_name = tc.constraint_name "
                            + "WHERE tc.constraint_type = 'PRIMARY KEY' AND tc.table_schema = 'public' AND k.table_name <> 'entity' GROUP BY k.table_name) keys"));
            assertNotNull(db.value("SELECT serverId FROM DBVersion"));
            assertEquals(List.of(Map.of("executiondate", Timestamp.valueOf("2020-01-01 00:00:00"))),
                    db.rows("SELECT ExecutionDate FROM UpgradeScripts WHERE ExecutedScript = 'Old'"));
            // The department is stored with a Department cls attribute.
            assertEquals("<r><code>g</code><department cls=\"Department\">" + department + "</department></r>", db.xml(group));
            assertEquals("<r><name cls=\"LocalizableValue\"><customValue>kg</customValue><defaultResourceId>DbSetup_measureUnitKg_short"
                    + "</defaultResourceId><currentResourceId>DbSetup_measureUnitKg_short</currentResourceId></name></r>", db.xml(unit));
            assertEquals("<r><name cls=\"LocalizableValue\"><customValue>Till 1</customValue><defaultResourceId null=\"1\"></defaultResourceId>"
                    + "<currentResourceId null=\"1\"></currentResourceId></name></r>", db.xml(register));
            assertEquals("<r><code>no_concept</code></r>", db.xml(conception));
            // A null friendlyName gives a LocalizableValue whose three parts are all null.
            assertEquals("<r><name cls=\"LocalizableValue\"><customValue null=\"1\"></customValue><defaultResourceId null=\"1\">"
                    + "</defaultResourceId><currentResourceId null=\"1\"></currentResourceId></name></r>", db.xml(scale));
            // The escaped ampersand is kept in the single list item.
            assertEquals("<r><cookingPlaces><i>Bar &amp; Grill</i></cookingPlaces></r>", db.xml(program));
            assertEquals("<r><cookingPlaces><i>Bar</i></cookingPlaces></r>", db.xml(converted));
        }
    }

    @Test
    void localesAreThoseWithBundlesAndOthersFallBackToTheDefaultOne() {
        // Only English is expected to be supported.
        assertEquals(Set.of(Locale.ENGLISH), RestoLocale.getSupportedLocales());
        ResxMessageSource source = new ResxMessageSource();
        // A request for ru falls back to the English text.
        assertEquals("kg", source.doGetBundle("resto/localization/RestoDbSetupResources", new Locale("ru"))
                .getString("DbSetup_measureUnitKg_short"));
        // A bundle with no resources gives an empty key set rather than an error.
        assertTrue(source.doGetBundle("resto/localization/Missing", Locale.ENGLISH).keySet().isEmpty());
    }
}
