/*
 * Runs the upgrade scripts of releases 5.0 through 5.3 on one test database, and separately
 * exercises the localizable-property editing of XMLEntity. The integration test seeds report
 * settings, numbered groups and products, users with roles, and employee interval tables. It then
 * leaves only the four listed scripts unexecuted, runs the upgrade once, and reads back the
 * predefined entities, the rewritten users and the new role columns. The small text helper reads
 * one property's text from a parsed XML value.
 */
package resto.db.upgrade.script.v5_0;

import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.upgrade.TestDatabase;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.db.upgrade.script.v5_1.OlapReportSettingTableNumUpgrade;
import resto.db.upgrade.script.v5_2.EmployeesSetMainRoleUpgrade;
import resto.db.upgrade.script.v5_3.AddServiceFeeUpgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

class Releases5x0To5x3Test {

    @Test
    void scriptsRunFromTheStart() throws Exception {
        try (TestDatabase db = new TestDatabase()) {
            // OlapReportSettingTableNumUpgrade: TableNum of sales reports becomes TableNumInt, its filter values integers (0 for text).
            UUID sales = db.entity("OlapReportSetting", "<reportType>SALES</reportType><groupByRowFields><i>TableNum</i><i>Dish</i>"
                    + "</groupByRowFields><filters><k>TableNum</k><v cls=\"FilterIncludeValuesCriteria\"><values><i>12</i><i>A1</i></values></v></filters>");
            // A stock report also groups by TableNum, but it must be left untouched.
            UUID stock = db.entity("OlapReportSetting", "<reportType>STOCK</reportType><groupByRowFields><i>TableNum</i></groupByRowFields>");
            // AddServiceFeeUpgrade: new group and service numbered after the others (OUTER ones aside, deleted ones counted for local ids).
            UUID discounts = db.entity("Account", "<code>5.05</code>");
            db.entity("CafeSetup", "<chartOfAccounts><discountsAccount>" + discounts + "</discountsAccount></chartOfAccounts>");
            UUID pieces = db.entity("MeasureUnit", "<code>796</code>");
            UUID corporation = db.entity("Corporation", "<name>c</name>");
            // Group numbering starts from this num 0041, code 120 and localId 2.
            db.entity("ProductGroup", "<num>0041</num><code>120</code><localId>2</localId>");
            // The deleted group with localId 5 still counts when the next localId is chosen, which
            // is why the new group gets 6 rather than 3.
            db.execute("UPDATE entity SET deleted = true WHERE id = ?", db.entity("ProductGroup", "<num>0077</num><localId>5</localId>"));
            db.entity("Product", "<num>00007</num><code>121</code><localId>9</localId>");
            // The OUTER product has the highest num and code, yet it is ignored, so the new
            // service gets num 00008 rather than 00100.
            db.entity("Product", "<num>00099</num><code>900</code><type>OUTER</type>");
            db.entity("DiscountCardType", "<localId>4</localId>");
            // SetMainRoleInCurrentPaymentStrategiesAndEmployeeIntervalEntriesUpgrade: current strategies get the user's main role,
            // which then goes to the entries of their period.
            UUID role = UUID.randomUUID();
            // The user's main role is what the current payment strategy and the entries of its
            // period should receive.
            UUID user = db.entity("User", "<mainRole>" + role + "</mainRole>");
            db.execute("CREATE TABLE PaymentStrategy (id int, employee uuid, dateFrom timestamp, dateTo timestamp)");
            // Strategy 1 covers the present, while strategy 2 ended in 2000.
            db.execute("INSERT INTO PaymentStrategy VALUES (1, ?, '2000-01-01', '2100-01-01'), (2, ?, '1990-01-01', '2000-01-01')", user, user);
            db.execute("CREATE TABLE EmployeeAttendanceEntry (id int, employee uuid, datefrom timestamp)");
            // Entry 1 falls inside the current strategy's period, and entry 2 falls inside the old
            // one.
            db.execute("INSERT INTO EmployeeAttendanceEntry VALUES (1, ?, '2020-01-01'), (2, ?, '1995-01-01')", user, user);
            db.execute("CREATE TABLE EmployeeScheduleItem (id int, employee uuid, dateFrom timestamp)");
            db.execute("INSERT INTO EmployeeScheduleItem VALUES (1, ?, '2020-01-01')", user);
            db.execute("CREATE TABLE UserActionEvent (id int, dtype varchar(10), \"user\" uuid, dateopened timestamp)");
            // Only the event of type PSCE should get the role; the OTHER event is expected to stay
            // without one.
            db.execute("INSERT INTO UserActionEvent VALUES (1, 'PSCE', ?, '2020-01-01'), (2, 'OTHER', ?, '2020-01-01')", user, user);
            // EmployeesSetMainRoleUpgrade: one role becomes the main role (not ADM unless administrator and system); none stays none.
            db.entity("Role", "<code>ADM</code><administrator>true</administrator>");
            // This user has a single role and no administrator or system flags.
            UUID oneRole = db.entity("User", "<employee>true</employee><roles><i>" + role + "</i></roles>");
            // This user is explicitly not an administrator but is a system user, so the role may
            // still become the main one.
            UUID notAdmin = db.entity("User", "<employee>true</employee><administrator>false</administrator><system>true</system>"
                    + "<roles><i>" + role + "</i></roles>");
            UUID noRoles = db.entity("User", "<employee>true</employee>");
            // All scripts apart from these four are marked as executed, so the upgrade runs only
            // them.
            db.markExecutedExcept(OlapReportSettingTableNumUpgrade.class, AddServiceFeeUpgrade.class,
                    SetMainRoleInCurrentPaymentStrategiesAndEmployeeIntervalEntriesUpgrade.class, EmployeesSetMainRoleUpgrade.class);

            assertEquals(0, db.upgrade());

            // TableNum becomes TableNumInt and the filter values become typed integers: 12 stays
            // 12, and the text A1 becomes 0.
            assertEquals("<r><reportType>SALES</reportType><groupByRowFields><i>TableNumInt</i><i>Dish</i></groupByRowFields><filters>"
                    + "<k>TableNumInt</k><v cls=\"FilterIncludeValuesCriteria\"><values><i cls=\"java.lang.Integer\">12</i>"
                    + "<i cls=\"java.lang.Integer\">0</i></values></v></filters></r>", db.xml(sales));
            // A revision still at 1 shows that the stock report was never rewritten.
            assertEquals(1, db.value("SELECT revision FROM entity WHERE id = ?", stock));

            // The new group, service, fee and discount type are read by their predefined ids.
            XMLValue group = XMLValue.fromOuterXml(db.xml(PredefinedGuids.DISCOUNT_SERVICE_GROUP_GUID.getId().toUUID()));
            XMLValue service = XMLValue.fromOuterXml(db.xml(PredefinedGuids.PRODUCT_ROUNDING_DOWN_GUID.getId().toUUID()));
            XMLValue fee = XMLValue.fromOuterXml(db.xml(PredefinedGuids.SERVICE_FEE_ROUNDING_DOWN_GUID.getId().toUUID()));
            XMLValue discountType = XMLValue.fromOuterXml(db.xml(PredefinedGuids.DISCOUNT_TYPE_ROUNDING_DOWN_GUID.getId().toUUID()));
            // The group takes the next num after 0041, the next code after the largest non-OUTER
            // code, 121, and the localId after the deleted group's 5.
            assertEquals(Arrays.asList("0042", "122", "6"), Arrays.asList(text(group, "num"), text(group, "code"), text(group, "localId")));
            // The service continues after the group: code 123 and num 00008, localId 10 after the
            // product's 9, with the pieces unit and the new group as its parent.
            assertEquals(Arrays.asList("00008", "123", "10", pieces.toString(), PredefinedGuids.DISCOUNT_SERVICE_GROUP_GUID.getId().toString()),
                    Arrays.asList(text(service, "num"), text(service, "code"), text(service, "localId"), text(service, "mainUnit"), text(service, "parent")));
            assertEquals(discounts.toString(), text(fee, "account"));
            // The discount type takes the next localId after the existing type's 4.
            assertEquals("5", text(discountType, "localId"));
            // The corporation gains roundCostForGuests, set to false.
            assertEquals("<r><name>c</name><roundCostForGuests>false</roundCostForGuests></r>", db.xml(corporation));

            // The single role becomes mainRole, and the missing system and administrator flags are
            // added as explicit nulls.
            assertEquals("<r><employee>true</employee><roles><i>" + role + "</i></roles><mainRole>" + role + "</mainRole>"
                    + "<system null=\"1\"></system><administrator null=\"1\"></administrator></r>", db.xml(oneRole));
            assertEquals("<r><employee>true</employee><administrator>false</administrator><system>true</system><roles><i>" + role
                    + "</i></roles><mainRole>" + role + "</mainRole></r>", db.xml(notAdmin));
            // A user without roles gets a null mainRole and an empty roles list.
            assertEquals("<r><employee>true</employee><mainRole null=\"1\"></mainRole><system null=\"1\"></system>"
                    + "<administrator null=\"1\"></administrator><roles></roles></r>", db.xml(noRoles));
            // The current strategy's specification carries the role, and the old one carries a
            // null mainRole; both have empty items.
            assertEquals(Arrays.asList("<r><mainRole>" + role + "</mainRole><items></items></r>", "<r><mainRole null=\"1\"/><items></items></r>"),
                    Arrays.asList(db.value("SELECT specification FROM PaymentStrategy WHERE id = 1"), db.value("SELECT specification FROM PaymentStrategy WHERE id = 2")));
            // The role reaches the entry and the schedule item inside the current period and the
            // PSCE event, but not the 1995 entry or the OTHER event.
            assertEquals(Arrays.asList(role, null, role, role, null), Arrays.asList(
                    db.value("SELECT role FROM EmployeeAttendanceEntry WHERE id = 1"), db.value("SELECT role FROM EmployeeAttendanceEntry WHERE id = 2"),
                    db.value("SELECT role FROM EmployeeScheduleItem"), db.value("SELECT role FROM UserActionEvent WHERE id = 1"),
                    db.value("SELECT role FROM UserActionEvent WHERE id = 2")));
        }
    }

    /**
     * A plain string property is turned into a LocalizableValue, and a later call with a null
     * resource id replaces only the custom value.
     */
    @Test
    void localizablePropertyReplacesAPlainValueAndKeepsResourceIdsWhenGivenNone() {
        XMLEntity unit = XMLEntity.newEntity("MeasureUnit", Guid.EMPTY);
        unit.createProperty("fullName").setStringValue("kg");
        unit.createOrUpdateLocalizableProperty("fullName", "Kilogram", "Kg_full");
        unit.createOrUpdateLocalizableProperty("fullName", "Kilo", null);
        // Creating a new localizable property with no resource id gives both ids as explicit
        // nulls.
        unit.createOrUpdateLocalizableProperty("name", "kg", null);
        assertEquals("<fullName cls=\"LocalizableValue\"><customValue>Kilo</customValue><defaultResourceId>Kg_full</defaultResourceId>"
                + "<currentResourceId>Kg_full</currentResourceId></fullName>", unit.getProperty("fullName").getXml());
        assertEquals("<name cls=\"LocalizableValue\"><customValue>kg</customValue><defaultResourceId null=\"1\"></defaultResourceId>"
                + "<currentResourceId null=\"1\"></currentResourceId></name>", unit.getProperty("name").getXml());
    }

    /**
     * Reads one named child property of the value as raw text.
     */
    private static String text(XMLValue value, String property) {
        return value.getProperty(property).getText();
    }
}
