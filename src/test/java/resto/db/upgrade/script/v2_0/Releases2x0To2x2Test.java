/*
 * Runs the 2.0 to 2.2 upgrade scripts under test, plus the 1.5 and 2.1 OLAP scripts they rely on,
 * on a server whose current node is also its chain node. The test creates the plain tables those
 * scripts expect and seeds the entities, then marks all other scripts as executed. It runs
 * db.upgrade once and checks the rewritten XML, forced replication rows, cleaned price list items,
 * the delivery user and the schema changes.
 */
package resto.db.upgrade.script.v2_0;

import java.time.Year;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import resto.db.DBUtil;
import resto.db.PredefinedGuids;
import resto.db.upgrade.TestDatabase;
import resto.db.upgrade.script.v1_5.CreateTransactionsOlapReportPresets;
import resto.db.upgrade.script.v2_1.ChangeOlapPandLFilterColumn;
import resto.db.upgrade.script.v2_1.CreateDeliveryUser;
import resto.db.upgrade.script.v2_2.DocumentNumberingStateAddYear;
import resto.db.upgrade.script.v2_2.changeDeliveryAndReserveModels.AddPrimaryKeysToCustomersAndStreets;
import resto.security.passwords.DefaultPasswords;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class Releases2x0To2x2Test {

    @Test
    void scriptsRunFromTheStartOnAReplicatingRms() throws Exception {
        try (TestDatabase db = new TestDatabase()) {
            db.execute("CREATE TABLE ForcedReplicationClass (id uuid PRIMARY KEY, revision int, className varchar(255), "
                    + "reason varchar(255), onlyNew boolean, onlyUpdate boolean)");
            db.execute("CREATE TABLE PriceListItem (id uuid, product uuid, department uuid)");
            db.execute("CREATE TABLE DocumentNumberingState (id uuid PRIMARY KEY, documentType varchar(64), department uuid, "
                    + "CONSTRAINT old_unique UNIQUE (documentType, department))");
            db.execute("CREATE TABLE Street (id varchar(36), name varchar(255))");
            UUID department = db.entity("Department", "");
            UUID node = db.entity("RestoNode", "<rmsDepartment>" + department + "</rmsDepartment>");
            // currentNode and chainNode point at the same RestoNode, whose rmsDepartment is the
            // seeded department.
            db.entity("ServerInstance", "<currentNode>" + node + "</currentNode><chainNode>" + node + "</chainNode>");
            UUID role = db.entity("Role", "<code>ADM</code><administrator>true</administrator>");
            UUID cafeSetup = db.entity("CafeSetup", "<billHeader>Hello</billHeader><billFooter null=\"1\"></billFooter>");
            // This older OrderPaymentEvent row is gone after the upgrade; only the rows the
            // scripts insert remain.
            db.execute("INSERT INTO ForcedReplicationClass VALUES (?, 0, 'OrderPaymentEvent', 'old', false, false)", UUID.randomUUID());
            UUID priced = UUID.randomUUID();
            // One item has a product and no department, the other a department and no product.
            // Only the first remains, with the node's department filled in.
            db.execute("INSERT INTO PriceListItem VALUES (?, ?, NULL), (?, NULL, ?)", priced, UUID.randomUUID(), UUID.randomUUID(), department);
            // This gains the current year, and the old unique constraint on type and department is
            // dropped.
            db.execute("INSERT INTO DocumentNumberingState VALUES (?, 'INV', ?)", UUID.randomUUID(), department);
            // The varchar id becomes a uuid primary key.
            db.execute("INSERT INTO Street VALUES (?, 's')", UUID.randomUUID().toString());
            // The 1.5 P&L presets get their system names, then the 2.1 filter; the 2.0 report without a name is made after that.
            UUID hours = db.entity("OlapReportSetting", "<name>Почасовая выручка</name>");
            db.markExecutedExcept(IntroductionOfChequePrintSettings.class, IntroductionOfPriceCategories.class,
                    UserLegalAddressIntroduction.class, DeleteInvalidMenuItems.class, CreateDeliveryUser.class,
                    DocumentNumberingStateAddYear.class, AddPrimaryKeysToCustomersAndStreets.class, CreateTransactionsOlapReportPresets.class,
                    FillOlapReportSettingSystemName.class, CreateChargedBonusesOlapReportUpgrade.class, ChangeOlapPandLFilterColumn.class);

            assertEquals(0, db.upgrade());

            // The bill header and footer move under chequePrintSettings, keeping the footer's null
            // marker, and a null mainTemplates is added.
            assertEquals("<r><chequePrintSettings><billHeader>Hello</billHeader><billFooter null=\"1\"></billFooter>"
                    + "<mainTemplates null=\"1\"></mainTemplates></chequePrintSettings></r>", db.xml(cafeSetup));
            assertEquals("<r><name>Почасовая выручка</name><systemName>HourRevenue</systemName></r>", db.xml(hours));
            for (String systemName : List.of("StoresPnL", "DepartmentsPnL")) {
                // Each P&L preset is found by its system name, which shows the system names were
                // set before the filter script ran.
                String preset = (String) db.value("SELECT xml FROM entity WHERE xml LIKE ?", "%<systemName>" + systemName + "</systemName>%");
                assertTrue(preset.contains("<k>Account.Group</k><v cls=\"FilterSingleValueCriteria\"><value cls=\"java.lang.String\">"
                        + "Доходы/Расходы</value></v>"), preset);
            }
            // When two scripts force the same class, one row holds both reasons joined by a space,
            // as for User.
            assertEquals(List.of(Map.of("classname", "DiscountCard", "reason", "IntroductionOfPriceCategoriesFixed"),
                            Map.of("classname", "User", "reason", "IntroductionOfPriceCategoriesFixed UserLegalAddressIntroduction")),
                    db.rows("SELECT className, reason FROM ForcedReplicationClass ORDER BY className"));
            assertEquals(List.of(Map.of("id", priced, "department", department)), db.rows("SELECT id, department FROM PriceListItem"));
            // The delivery user is created at the predefined id, with the seeded administrator
            // role as its main role and the default delivery password's SHA-1 hash.
            String deliveryUser = db.xml(PredefinedGuids.USER_DELIVERY.getId().toUUID());
            assertTrue(deliveryUser.contains("<loginName>delivery</loginName><modified>"), deliveryUser);
            assertTrue(deliveryUser.contains("<mainRole>" + role + "</mainRole>"), deliveryUser);
            assertTrue(deliveryUser.contains("<passwordHash>" + DefaultPasswords.DELIVERY.getSha1Hash() + "</passwordHash>"), deliveryUser);
            assertEquals(Year.now().getValue(), db.value("SELECT year FROM DocumentNumberingState"));
            // pg_constraint is the Postgres catalog, so a count of 0 shows the constraint is no
            // longer there.
            assertEquals(0L, db.value("SELECT COUNT(*) FROM pg_constraint WHERE conname = 'old_unique'"));
            assertEquals(List.of("id"), DBUtil.getPKColumns(db.connection, "Street"));
            assertEquals("uuid", DBUtil.getColumnType(db.connection, "Street", "id"));
        }
    }
}
