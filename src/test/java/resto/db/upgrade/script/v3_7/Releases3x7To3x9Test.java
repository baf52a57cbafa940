/*
 * Runs the 3.7 to 3.9 upgrade scripts on a database whose ServerInstance names a chain node, and
 * checks their results. Tables and entities are seeded in their old shapes, the scripts under test
 * are passed to markExecutedExcept, and one upgrade call runs them with no arguments. The
 * assertions cover the merged discount intervals, the replication bumps and the added columns.
 * They also cover the price lists built from supplier infos and the CafeSetup flags that were
 * removed.
 */
package resto.db.upgrade.script.v3_7;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import resto.db.Guid;
import resto.db.upgrade.TestDatabase;
import resto.db.upgrade.script.v3_8.AddKitchenProductStartCookingTimeColumns;
import resto.db.upgrade.script.v3_8.ForceReplicateIncentiveProgram3Upgrade;
import resto.db.upgrade.script.v3_8.KitchenProductCookingScenarioUpgrade;
import resto.db.upgrade.script.v3_9.SetEditableAutomaticIncomingInvoicesUpgrade;
import resto.db.upgrade.script.v3_9.SupplierPriceListHistoryUpgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

class Releases3x7To3x9Test {

    @Test
    void scriptsRunFromTheStartOnAReplicatingServer() throws Exception {
        try (TestDatabase db = new TestDatabase()) {
            // ForcedReplicationClass starts empty, and both IncentiveProgram scripts are expected
            // to add rows to it.
            db.execute("CREATE TABLE ForcedReplicationClass (id uuid PRIMARY KEY, revision int NOT NULL, className varchar(255), "
                    + "reason varchar(255), onlyNew boolean, onlyUpdate boolean)");
            db.entity("ServerInstance", "<chainNode>" + UUID.randomUUID() + "</chainNode>");
            // DiscountPeriodUpgrade: each period keeps its start, its end's time moves onto the start's day; equal ones merge.
            UUID period = db.entity("DiscountPeriod", "<timePeriods><i><from>2024-03-10T09:00:00.000</from><to>2024-03-15T18:00:00.000</to></i>"
                    + "<i><from>2024-03-10T09:00:00.000</from><to>2024-03-10T18:00:00.000</to></i></timePeriods><daysOfWeek><i>MONDAY</i></daysOfWeek>");
            // ReplicateItemCookingEventUpgrade bumps the events for replication, then AddKitchenProductStartCookingTimeColumns.
            db.execute("CREATE TABLE ItemCookingEvent (id uuid, revision int, lastModifyNode uuid, startTime timestamp)");
            // Revision 5 and a last-modify node are set so that the bump to 42 and the cleared
            // node can both be seen.
            db.execute("INSERT INTO ItemCookingEvent VALUES (?, 5, ?, '2024-03-10 09:00')", UUID.randomUUID(), UUID.randomUUID());
            // SetEditableAutomaticIncomingInvoicesUpgrade, and SupplierPriceListHistoryUpgrade (its tables exist already).
            db.execute("CREATE TABLE IncomingInvoice (id uuid, dateIncoming timestamp)");
            // This invoice's 2020-05-06 10:00 is the only date in the data, and the price list is
            // expected to start on 2020-05-06 00:00.
            db.execute("INSERT INTO IncomingInvoice VALUES (?, '2020-05-06 10:00')", UUID.randomUUID());
            db.execute("CREATE TABLE SupplierPriceList (id uuid PRIMARY KEY, revision int NOT NULL, lastModifyNode uuid, dateCreated timestamp, "
                    + "userCreated uuid, dateFrom timestamp, dateTo timestamp, dateModified timestamp, userModified uuid, supplier uuid NOT NULL)");
            db.execute("CREATE TABLE SupplierPriceListItem (id uuid PRIMARY KEY, allowablePriceDeviation numeric(19, 9), containerId uuid NOT NULL, "
                    + "costPrice numeric(19, 9), nativeProduct uuid NOT NULL, supplierProduct uuid, priceList uuid)");
            UUID supplier = UUID.randomUUID();
            UUID product = UUID.randomUUID();
            // This supplier info has a native product and a cost price; it is expected to move
            // into the price list and leave the entity table.
            db.entity("SupplierInfo", "<supplier>" + supplier + "</supplier><nativeProduct>" + product + "</nativeProduct><supplierProduct>"
                    + UUID.randomUUID() + "</supplierProduct><containerId>" + UUID.randomUUID() + "</containerId><costPrice>12.5</costPrice>");
            // This one has no native product and is expected to stay, minus its null
            // supplierProduct element.
            UUID withoutProduct = db.entity("SupplierInfo", "<supplier>" + supplier + "</supplier><supplierProduct null=\"1\"></supplierProduct>");
            // KitchenProductCookingScenarioUpgrade: the CafeSetup's old flags go.
            UUID cafeSetup = db.entity("CafeSetup", "<autoStartDishesCooking>true</autoStartDishesCooking>"
                    + "<markCookedDishesAsServed>false</markCookedDishesAsServed><name>c</name>");
            db.markExecutedExcept(DiscountPeriodUpgrade.class, ForceReplicateIncentiveProgramsWithPaymentTypesUpgrade.class,
                    ReplicateItemCookingEventUpgrade.class, AddKitchenProductStartCookingTimeColumns.class,
                    ForceReplicateIncentiveProgram3Upgrade.class, SetEditableAutomaticIncomingInvoicesUpgrade.class,
                    SupplierPriceListHistoryUpgrade.class, KitchenProductCookingScenarioUpgrade.class);

            assertEquals(0, db.upgrade());

            assertEquals("<r><intervals><k><from>2024-03-10T09:00:00.000</from><to>2024-03-10T18:00:00.000</to></k>"
                    + "<v><i>MONDAY</i></v></intervals></r>", db.xml(period));
            // The event's id is read back because it was random. startTime's value is expected in
            // startCooking1Time and the other three start columns null.
            assertEquals(List.of(Map.of("id", db.value("SELECT id FROM ItemCookingEvent"), "revision", 42,
                            "startcooking1time", Timestamp.valueOf("2024-03-10 09:00:00"))),
                    db.rows("SELECT id, revision, startCooking1Time FROM ItemCookingEvent WHERE lastModifyNode IS NULL "
                            + "AND startCooking2Time IS NULL AND startCooking3Time IS NULL AND startCooking4Time IS NULL"));
            // The second script forcing IncentiveProgram adds its id to the reason of the first one's row.
            assertEquals(List.of(Map.of("classname", "IncentiveProgram",
                            "reason", "ForceReplicateIncentiveProgramsWithPaymentTypesUpgrade ForceReplicateIncentiveProgram3Upgrade"),
                            Map.of("classname", "SessionRevenueEntry", "reason", "ForceReplicateIncentiveProgram3Upgrade")),
                    db.rows("SELECT className, reason FROM ForcedReplicationClass ORDER BY className"));
            // The existing invoice gets automatic false, editable true and boughtAtFront false,
            // and the added sessionId column stays nullable.
            assertEquals(List.of(Map.of("automatic", false, "editable", true, "boughtatfront", false, "nullable", "YES")),
                    db.rows("SELECT automatic, editable, boughtAtFront, (SELECT is_nullable FROM information_schema.columns "
                            + "WHERE table_name = 'incominginvoice' AND column_name = 'sessionid') nullable FROM IncomingInvoice"));
            assertEquals("NO", db.value("SELECT is_nullable FROM information_schema.columns WHERE table_name = 'incominginvoice' AND column_name = 'editable'"));
            // The price list id is derived from the supplier id's text.
            UUID priceList = Guid.named(supplier.toString()).toUUID();
            // dateTo is expected to be the fixed 2100-01-01.
            assertEquals(List.of(Map.of("supplier", supplier, "datefrom", Timestamp.valueOf("2020-05-06 00:00:00"),
                            "dateto", Timestamp.valueOf("2100-01-01 00:00:00"))),
                    db.rows("SELECT supplier, dateFrom, dateTo FROM SupplierPriceList WHERE id = ?", priceList));
            // costPrice 12.5 comes back with the column's nine decimal places.
            assertEquals(List.of(Map.of("nativeproduct", product, "costprice", new BigDecimal("12.500000000"))),
                    db.rows("SELECT nativeProduct, costPrice FROM SupplierPriceListItem WHERE priceList = ?", priceList));
            // Only the supplier info without a product is left as an entity.
            assertEquals(List.of(withoutProduct), db.rows("SELECT id FROM entity WHERE type = 'SupplierInfo'").stream().map(row -> row.get("id")).toList());
            assertEquals("<r><supplier>" + supplier + "</supplier></r>", db.xml(withoutProduct));
            assertEquals("<r><name>c</name></r>", db.xml(cafeSetup));
        }
    }
}
