/*
 * Runs the upgrade scripts under test against a TestDatabase. It first creates the plain tables
 * they touch and seeds XML entities, then marks every other script as executed, so that db.upgrade
 * runs only those scripts, and checks the rows they leave. The first test then makes the server
 * replicating and deletes PermissionEventLogUpgrade's UpgradeScripts record so the next upgrade
 * runs that script again, now forcing replication of classes instead of writing permissions. The
 * second test checks Guid byte conversions and the typed defaults of QueryBuilder.uniqueResult.
 */
package resto.db.upgrade.script.v1_4;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.upgrade.TestDatabase;
import resto.db.upgrade.XMLValue;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class Releases1x4To1x5Test {
    /**
     * These permissions are added to every role or user that already holds CAN_ACCESS_SALES,
     * copying that owner's ALLOW or DENY; an owner without CAN_ACCESS_SALES keeps its map
     * unchanged.
     */
    private static final List<String> EVENT_LOG_PERMISSIONS = List.of("CAN_ACCESS_TO_CASH_OPERATIONS", "CAN_ACCESS_TO_PAY_IN_OUT",
            "CAN_ACCESS_TO_PAYMENT_TYPES", "CAN_VIEW_DELETIONS_REASONS", "CAN_VIEW_LIVE_VIDEO", "CAN_VIEW_TRANSACTIONS_JOURNAL",
            "CAN_LAUNCH_FRONT_OFFICE", "CAN_LAUNCH_IIKO_DJ");

    @Test
    void scriptsRunFromTheStartAndPermissionsAreForcedOnAReplicatingServer() throws Exception {
        try (TestDatabase db = new TestDatabase()) {
            // The replicating run inserts into this table, so it has to exist before either
            // upgrade.
            db.execute("CREATE TABLE ForcedReplicationClass (id uuid PRIMARY KEY, revision int NOT NULL, className varchar(255), "
                    + "reason varchar(255), onlyNew boolean, onlyUpdate boolean)");
            db.execute("CREATE TABLE OrderPaymentEvent (id uuid PRIMARY KEY, discount text)");
            db.execute("CREATE TABLE EmployeeScheduleItem (id uuid PRIMARY KEY, scheduleType uuid)");
            // CardProcessingMappingsUpgrade: the group's main cash point of sale replaces it; an unknown group is dropped.
            UUID pos = db.entity("PointOfSale", "<isMainCash>false</isMainCash>");
            UUID mainCash = db.entity("PointOfSale", "<isMainCash>true</isMainCash>");
            UUID group = db.entity("Group", "<pointsOfSale><i>" + pos + "</i><i>" + mainCash + "</i></pointsOfSale>");
            // The second group key is a random id that matches no Group entity, so its "lost"
            // device disappears, and the known group is replaced by mainCash, not pos, under
            // pointToDevice.
            UUID mapping = db.entity("PlastekMapping", "<groupToDevice><k>" + group + "</k><v>dev1</v><k>" + UUID.randomUUID()
                    + "</k><v>lost</v></groupToDevice>");
            // DiscountCardItemRolledCardUpgrade: the card's slip is copied into the stored discount.
            UUID card = db.entity("DiscountCard", "<card><slip>1234</slip></card>");
            UUID payment = UUID.randomUUID();
            db.execute("INSERT INTO OrderPaymentEvent VALUES (?, ?)", payment, "<d cls=\"DiscountCardItem\"><card>" + card + "</card></d>");
            // A discount whose card was deleted is left without a slip.
            String lostCardDiscount = "<d cls=\"DiscountCardItem\"><card>" + UUID.randomUUID() + "</card></d>";
            UUID lostCardPayment = UUID.randomUUID();
            db.execute("INSERT INTO OrderPaymentEvent VALUES (?, ?)", lostCardPayment, lostCardDiscount);
            // MissedScheduleTypeUpgrade: no type without a tariff exists, so a default one is made for the items without type.
            db.entity("ScheduleType", "<tariff>t</tariff>");
            // The item has no scheduleType; after the upgrade it points at the newly made
            // ScheduleType, found by its "(!)" notation.
            db.execute("INSERT INTO EmployeeScheduleItem VALUES (?, NULL)", UUID.randomUUID());
            // PermissionEventLogUpgrade, first on a standalone server.
            UUID role = db.entity("Role", "<permissions><k>CAN_ACCESS_SALES</k><v>ALLOW</v></permissions>");
            UUID user = db.entity("User", "<permissions><k>CAN_ACCESS_SALES</k><v>DENY</v></permissions>");
            UUID other = db.entity("Role", "<permissions><k>CAN_EDIT</k><v>ALLOW</v></permissions>");
            // Only the four listed scripts stay pending, so the first upgrade runs just these.
            db.markExecutedExcept(CardProcessingMappingsUpgrade.class, DiscountCardItemRolledCardUpgrade.class,
                    MissedScheduleTypeUpgrade.class, PermissionEventLogUpgrade.class);

            // The same result of 0 is expected again from the second upgrade.
            assertEquals(0, db.upgrade());

            assertEquals("<r><pointToDevice><k>" + mainCash + "</k><v>dev1</v></pointToDevice></r>", db.xml(mapping));
            assertEquals("<d cls=\"DiscountCardItem\"><card>" + card + "</card><rolledCard><slip>1234</slip></rolledCard></d>",
                    db.value("SELECT discount FROM OrderPaymentEvent WHERE id = ?", payment));
            assertEquals(lostCardDiscount, db.value("SELECT discount FROM OrderPaymentEvent WHERE id = ?", lostCardPayment));
            assertEquals(db.value("SELECT id FROM entity WHERE type = 'ScheduleType' AND xml LIKE '%<notation>(!)</notation>%'"),
                    db.value("SELECT scheduleType FROM EmployeeScheduleItem"));
            Map<String, String> rolePermissions = new HashMap<>(Map.of("CAN_ACCESS_SALES", "ALLOW"));
            Map<String, String> userPermissions = new HashMap<>(Map.of("CAN_ACCESS_SALES", "DENY"));
            EVENT_LOG_PERMISSIONS.forEach(permission -> {
                rolePermissions.put(permission, "ALLOW");
                userPermissions.put(permission, "DENY");
            });
            assertEquals(rolePermissions, permissions(db, role));
            assertEquals(userPermissions, permissions(db, user));
            assertEquals(Map.of("CAN_EDIT", "ALLOW"), permissions(db, other));
            // A standalone server forces no classes for replication, so the table stays empty
            // after the first run.
            assertEquals(0L, db.value("SELECT COUNT(*) FROM ForcedReplicationClass"));

            // Again as a replicating server: permissions come from the chain, the owners and their dependencies are forced.
            db.entity("ServerInstance", "<chainNode>" + UUID.randomUUID() + "</chainNode>");
            // Added after the first run, this role must come out of the second run with its
            // permissions untouched.
            UUID replicatedRole = db.entity("Role", "<permissions><k>CAN_ACCESS_SALES</k><v>ALLOW</v></permissions>");
            // Without this delete the script would count as done, and the second upgrade would not
            // run it.
            db.execute("DELETE FROM UpgradeScripts WHERE ExecutedScript = 'PermissionEventLogUpgrade'");

            assertEquals(0, db.upgrade());

            assertEquals(Map.of("CAN_ACCESS_SALES", "ALLOW"), permissions(db, replicatedRole));
            // Row maps use lower-case keys such as "classname", since Postgres folds unquoted
            // identifiers; sorting by className makes the list comparison stable.
            assertEquals(List.of("Account", "CashFlowCategory", "CentralOffice", "CentralStore", "ClientPriceCategory", "Conception",
                            "CookingPlaceType", "Corporation", "Department", "JurPerson", "Manufacture", "OrgDevelopment", "Role",
                            "SalePoint", "User"),
                    db.rows("SELECT className FROM ForcedReplicationClass ORDER BY className").stream()
                            .map(row -> row.get("classname")).toList());
            // Every forced row is expected to look alike; Role serves as the sample: revision 0,
            // both flags false, and the reason text as asserted.
            assertEquals(Map.of("reason", "PermissionEventLogUpgrade PermissionEventLogUpgrade", "revision", 0, "onlynew", false,
                            "onlyupdate", false),
                    db.rows("SELECT reason, revision, onlyNew, onlyUpdate FROM ForcedReplicationClass WHERE className = 'Role'").get(0));
        }
    }

    @Test
    void guidBytesAndUniqueResultNumbersFollowTheDatabase() throws Exception {
        Guid guid = Guid.fromString("00112233-4455-6677-8899-aabbccddeeff");
        // The first three groups are byte-reversed (00112233 becomes 33 22 11 00, 4455 becomes 55
        // 44, 6677 becomes 77 66), and the last eight bytes keep their order.
        byte[] msSql = {0x33, 0x22, 0x11, 0x00, 0x55, 0x44, 0x77, 0x66,
                (byte) 0x88, (byte) 0x99, (byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff};
        assertArrayEquals(msSql, Guid.toByteArray(guid));
        assertEquals(guid, Guid.fromByteArray(msSql));
        // fromByteArray also accepts the ASCII bytes of the 36-character string form, besides the
        // 16 raw bytes.
        assertEquals(guid, Guid.fromByteArray(guid.toString().getBytes()));

        try (TestDatabase db = new TestDatabase()) {
            // The result takes the boxed type of the default: COUNT(*) comes back as Integer 0 and
            // "SELECT 7" as Long 7. A query that returns no row yields the default, -1.
            assertEquals(0, new QueryBuilder("SELECT COUNT(*) FROM entity").uniqueResult(db.connection, 0));
            assertEquals(7L, new QueryBuilder("SELECT 7").uniqueResult(db.connection, 0L));
            assertEquals(-1, new QueryBuilder("SELECT 1 WHERE false").uniqueResult(db.connection, -1));
        }
    }

    private static Map<String, String> permissions(TestDatabase db, UUID owner) throws Exception {
        // Reads the stored XML back and flattens the permissions map to string keys and values, so
        // the assertions compare plain maps.
        Map<String, String> result = new HashMap<>();
        XMLValue.fromOuterXml(db.xml(owner)).getProperty("permissions").getMapValue()
                .forEach((key, value) -> result.put(key.getStringValue(), value.getStringValue()));
        return result;
    }
}
