/*
 * Builds small tables and XML entities in a TestDatabase for a set of upgrade scripts, runs the
 * upgrade, and checks each migrated row or document against hand-traced expectations. Each setup
 * block is built for the script named in the comment above it. markExecutedExcept is called once,
 * after all setup, so every fixture is in place before db.upgrade runs. A second test drives
 * XMLEntityDao.iterateAll directly and deletes an entity between reads. Rows come back as maps,
 * and their values are flattened by position into lists for comparison.
 */
package resto.db.upgrade.script.v7_0;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import resto.db.upgrade.TestDatabase;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.script.v7_1.FixTipsTransactionsUpgrade;
import resto.db.upgrade.script.v7_4.ConvertServerNodeInstallationIdToGuidUpgrade;
import resto.db.upgrade.script.v7_4.RefactorReplicationConfigScheduleUpgrade;
import resto.db.upgrade.script.v7_5.ConvertIncomingInventoryFirstStepToIncomingInventoryItemUpgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class Releases7x0To7x6Test {

    @Test
    void scriptsRunFromTheStart() throws Exception {
        try (TestDatabase db = new TestDatabase()) {
            // AddCustomerConsentDateToReceivesNotificationsUpgrade: the old flag (null counts as true) moves to the new ones.
            db.execute("CREATE TABLE Customer (name varchar(10), receivesNotifications boolean)");
            // Customer a (false) should end with all three new flags false, and b (NULL) with all
            // three true. The old column is expected to read NULL for both afterwards.
            db.execute("INSERT INTO Customer VALUES ('a', false), ('b', NULL)");
            // FixTipsTransactionsUpgrade: only tips paid from the revenue-incoming account are turned round.
            UUID revenue = UUID.randomUUID(), cash = UUID.randomUUID(), agent = UUID.randomUUID(), other = UUID.randomUUID();
            db.entity("CafeSetup", "<chartOfAccounts><revenueIncoming>" + revenue + "</revenueIncoming></chartOfAccounts>");
            db.execute("CREATE TABLE AccountingTransaction (id int, date timestamp, type varchar(20), from_account uuid, to_account uuid, "
                    + "from_counteragent uuid, to_counteragent uuid)");
            // Row 1 pays tips out of the revenueIncoming account stored in CafeSetup, and row 2
            // out of an unrelated account. Only row 1 is expected to come back with its accounts
            // and counteragents swapped.
            db.execute("INSERT INTO AccountingTransaction VALUES (1, now(), 'TIPS', ?, ?, NULL, ?), (2, now(), 'TIPS', ?, ?, NULL, ?)",
                    revenue, cash, agent, other, cash, agent);
            db.execute("CREATE TABLE ATransactionSum (id int)");
            // A single ATransactionSum row lets the test see the table emptied: the count is 0
            // afterwards.
            db.execute("INSERT INTO ATransactionSum VALUES (1)");
            // ConvertIncomingInventoryFirstStepToIncomingInventoryItemUpgrade: the XML of the first step becomes rows.
            UUID inventory = UUID.randomUUID(), item = UUID.randomUUID(), product = UUID.randomUUID(), part = UUID.randomUUID();
            db.execute("CREATE TABLE IncomingInventory (id uuid, firstStep text)");
            // The firstStep XML holds one item (num 2, amount 1.5, status RECALC, container box)
            // and a disassembledProducts map from part to 0.5. Both are expected to become rows of
            // their own.
            db.execute("INSERT INTO IncomingInventory VALUES (?, ?)", inventory, "<r><items><i><id>" + item + "</id><num>2</num><product>"
                    + product + "</product><amount>1.5</amount><count>3</count><status>RECALC</status><containerName>box</containerName>"
                    + "</i></items><disassembledProducts><k>" + part + "</k><v>0.5</v></disassembledProducts></r>");
            db.execute("CREATE TABLE IncomingInventoryItem (id uuid, amount numeric(19, 9), num int, product uuid, comment varchar(255), "
                    + "containerCount numeric(19, 9), containerId uuid, containerName varchar(255), count numeric(19, 9), countGross numeric(19, 9), "
                    + "currentActualAmount numeric(19, 9), producer uuid, recalculationNumber int, status int, unit uuid, inventory_id uuid)");
            // A pre-existing item with num 1 and status 0 checks that earlier rows survive and get
            // dtype SECOND next to the converted FIRST row.
            db.execute("INSERT INTO IncomingInventoryItem (id, num, status) VALUES (?, 1, 0)", UUID.randomUUID());
            // MoveAndChangeCorporationPdpSettingsUpgrade: null settings are filled, from the old flags where present.
            UUID corporation = db.entity("Corporation", "<isPersonalDataProcessingConsentRequired>false</isPersonalDataProcessingConsentRequired>"
                    + "<personalDataProcessingSettings null=\"1\"></personalDataProcessingSettings>");
            // ConvertServerNodeInstallationIdToGuidUpgrade: a text that is no GUID gets a name-based one, a GUID its canonical form.
            UUID canonical = UUID.randomUUID();
            // "abc" is not a GUID, so the expected value is UUID.nameUUIDFromBytes of its bytes.
            // The next two nodes hold the same GUID, once upper-cased and once in canonical lower
            // case.
            UUID named = db.entity("ServerNode", "<installationId>abc</installationId>");
            UUID upperCase = db.entity("ServerNode", "<installationId>" + canonical.toString().toUpperCase() + "</installationId>");
            UUID unchanged = db.entity("ServerNode", "<installationId>" + canonical + "</installationId>");
            // RefactorReplicationConfigScheduleUpgrade: departments and the schedule move to their new forms.
            UUID department = UUID.randomUUID();
            // The interval 5400000 is expected to appear as runPeriodInterval 01:30, since
            // 5,400,000 / 60,000 = 90 minutes. The start-up timestamp 2020-01-01T08:15 keeps only
            // its time, 08:15.
            UUID config = db.entity("ReplicationConfig", "<slaveDepartmentIds><i>" + department + "</i></slaveDepartmentIds><replicationSchedule>"
                    + "<runWhenODClosed>true</runWhenODClosed><replicationInterval>5400000</replicationInterval>"
                    + "<startUpTimeList><i>2020-01-01T08:15:00.000</i></startUpTimeList></replicationSchedule>");
            // The classes named here are the scripts the fixtures above are built for; marking
            // comes last, after every fixture exists.
            db.markExecutedExcept(AddCustomerConsentDateToReceivesNotificationsUpgrade.class, FixTipsTransactionsUpgrade.class,
                    ConvertIncomingInventoryFirstStepToIncomingInventoryItemUpgrade.class, MoveAndChangeCorporationPdpSettingsUpgrade.class,
                    ConvertServerNodeInstallationIdToGuidUpgrade.class, RefactorReplicationConfigScheduleUpgrade.class);

            assertEquals(0, db.upgrade());

            // Arrays.asList is needed because the expectations contain nulls, which List.of
            // rejects. Values compare by position, in select-list order.
            assertEquals(List.of(Arrays.asList("a", null, false, false, false), Arrays.asList("b", null, true, true, true)),
                    values(db, "SELECT name, receivesNotifications, receivesOrderStatusNotifications, receivesLoyaltySystemNotifications, "
                            + "receivesPromotionalNotifications FROM Customer ORDER BY name"));
            // Row 1, from revenue to cash with to_counteragent agent, becomes from cash to revenue
            // with from_counteragent agent. Row 2 is untouched.
            assertEquals(List.of(Arrays.asList(1, cash, revenue, agent, null), Arrays.asList(2, other, cash, null, agent)),
                    values(db, "SELECT id, from_account, to_account, from_counteragent, to_counteragent FROM AccountingTransaction ORDER BY id"));
            assertEquals(0L, db.value("SELECT COUNT(*) FROM ATransactionSum"));

            // Scale 9 in the expected BigDecimal matches numeric(19, 9), because BigDecimal.equals
            // compares scale: 1.5 from the XML reads back as 1.500000000. RECALC is expected as
            // status 2 with recalculationNumber 0, while the old row keeps status 0 and null
            // fields.
            assertEquals(List.of(Arrays.asList(1, "SECOND", false, null, null, null, 0),
                            Arrays.asList(2, "FIRST", false, new BigDecimal("1.500000000"), "box", 0, 2)),
                    values(db, "SELECT num, dtype, isDisassembled, amount, containerName, recalculationNumber, status "
                            + "FROM IncomingInventoryItem ORDER BY num"));
            assertEquals(List.of(Arrays.asList(inventory, part, new BigDecimal("0.500000000"))),
                    values(db, "SELECT * FROM IncomingInventory_DisassembledProduct"));
            // The key is lower case because PostgreSQL folds unquoted identifiers; its absence
            // shows that the firstStep column was dropped.
            assertFalse(db.rows("SELECT * FROM IncomingInventory").get(0).containsKey("firststep"));

            // The old flag false becomes isPdpConsentRequired false, every other setting takes a
            // fixed value, and the old flag itself stays in the document.
            assertEquals("<r><isPersonalDataProcessingConsentRequired>false</isPersonalDataProcessingConsentRequired>"
                    + "<personalDataProcessingSettings><isPdpConsentRequired>false</isPdpConsentRequired>"
                    + "<newCustomersConsentToAllByDefault>true</newCustomersConsentToAllByDefault><customerDataTransferType>SEND</customerDataTransferType>"
                    + "<consentPeriodDays>10950</consentPeriodDays><processingPeriodDays>180</processingPeriodDays>"
                    + "<anonymizePeriodDays>30</anonymizePeriodDays><customerUpdateBatchSize>50000</customerUpdateBatchSize>"
                    + "</personalDataProcessingSettings></r>", db.xml(corporation));

            assertEquals("<r><installationId>" + UUID.nameUUIDFromBytes("abc".getBytes()) + "</installationId></r>", db.xml(named));
            assertEquals("<r><installationId>" + canonical + "</installationId></r>", db.xml(upperCase));
            // Revision still 1 shows that the already canonical node was not rewritten, while the
            // upper-case one is rewritten to canonical form.
            assertEquals(1, db.value("SELECT revision FROM entity WHERE id = ?", unchanged));

            // slaveDepartmentIds disappears, and each department becomes a departmentSpecific
            // entry with a null phaseShift. runWhenODClosed is renamed runWhenSessionClosed.
            assertEquals("<r><replicationSchedule><runWhenSessionClosed>true</runWhenSessionClosed>"
                    + "<runAtSpecifiedTimeList><i>08:15</i></runAtSpecifiedTimeList><runPeriodStart null=\"1\"></runPeriodStart>"
                    + "<runPeriodInterval>01:30</runPeriodInterval></replicationSchedule><departmentSpecific><i><departmentId>"
                    + department + "</departmentId><phaseShift null=\"1\"></phaseShift></i></departmentSpecific></r>", db.xml(config));
        }
    }

    @Test
    void iterateAllReadsEveryEntityOfTheTypesAcrossBatchesSkippingOnesDeletedMeanwhile() throws Exception {
        try (TestDatabase db = new TestDatabase()) {
            // generate_series inserts 1200 User entities in one statement. The Product below is of
            // a requested type and the Role is not, so the Role must never be returned.
            db.execute("INSERT INTO entity (id, type, xml, revision) SELECT gen_random_uuid(), 'User', '<r></r>', 1 FROM generate_series(1, 1200)");
            UUID product = db.entity("Product", "");
            db.entity("Role", "");
            List<UUID> ids = new ArrayList<>();
            // The first next() starts the iteration before the Product is deleted; everything else
            // is read after the deletion.
            Iterator<XMLEntity> entities = new XMLEntityDao(db.connection).iterateAll("User", "Product").iterator();
            ids.add(entities.next().getId().toUUID());
            db.execute("DELETE FROM entity WHERE id = ?", product);
            entities.forEachRemaining(entity -> ids.add(entity.getId().toUUID()));

            // 1200 distinct ids means every User was read exactly once. The Role was filtered out
            // by type, and the Product, deleted after the first read, was never returned.
            assertEquals(1200, ids.size());
            assertEquals(1200, new HashSet<>(ids).size());
            assertFalse(ids.contains(product));
        }
    }

    /**
     * Flattens each row map's values into a list in the map's iteration order, so callers write
     * expected columns in select order.
     */
    private static List<List<Object>> values(TestDatabase db, String sql) throws Exception {
        return db.rows(sql).stream().map(row -> Arrays.asList(row.values().toArray())).toList();
    }
}
