/*
 * Tests IndexesHelper and IndexDescription against a live PostgreSQL database from TestDatabase.
 * Indexes declared through TableIndex annotations are compared with indexes read back from the
 * catalog, and the DDL built from the declarations is executed and checked. setUp gives each test
 * a fresh database with a Store table and tearDown drops it, so the tests share no state. The
 * first test checks reading and the equality rules; the second creates and drops three declared
 * indexes in turn.
 */
package resto.db.upgrade;

import java.util.List;
import java.util.Map;

import org.hibernate.dialect.PostgreSQL10Dialect;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import resto.db.DBUtil;
import resto.db.TableIndex;
import resto.db.upgrade.annotations.AcceleratedUpgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IndexesHelperTest {
    /** [0] describes ix_store_code as created below, [1] and [2] differ from it; [3] and [4] are only created. */
    @AcceleratedUpgrade(table = "Store", dateColumn = "date", columnsUpdater = false, indexes = {
            @TableIndex(columnNames = {"Code", "Kind"}, includedColumnNames = "Name", unique = true,
                    filteringCondition = "Name <> '' AND Kind IN ('a', 'b')"),
            @TableIndex(columnNames = {"Kind", "Code"}, includedColumnNames = "Name", unique = true,
                    filteringCondition = "Name <> '' AND Kind IN ('a', 'b')"),
            @TableIndex(columnNames = {"Code", "Kind"}, includedColumnNames = "Name",
                    filteringCondition = "Name <> '' AND Kind IN ('a', 'b')"),
            @TableIndex(columnNames = "Code", postgresColumnNames = "Name", filteringCondition = "Code IS NULL",
                    postgresFilteringCondition = "Name IS NOT NULL", fillFactor = FillFactorGroup.DEFAULT),
            @TableIndex(columnNames = "Kind", clustered = true),
    })
    private static final class Declarations {
    }

    /**
     * The TableIndex values are read from the annotation on Declarations; the array keeps
     * declaration order, which every DECLARED[n] reference relies on.
     */
    private static final TableIndex[] DECLARED = Declarations.class.getAnnotation(AcceleratedUpgrade.class).indexes();

    private TestDatabase db;

    @BeforeEach
    void setUp() throws Exception {
        db = new TestDatabase();
        db.execute("CREATE TABLE Store (id uuid PRIMARY KEY, code varchar(20), kind varchar(5), name varchar(50))");
    }

    @AfterEach
    void tearDown() throws Exception {
        db.close();
    }

    @Test
    void readsExistingIndexAndComparesWithDeclarations() throws Exception {
        db.execute("CREATE UNIQUE INDEX ix_store_code ON Store (code, kind) INCLUDE (name) WHERE name <> '' AND kind IN ('a', 'b')");

        // The upper-case table name shows that the lookup ignores the case of the given name; the
        // map goes from each read description to its index name.
        Map<IndexDescription, String> droppable = IndexesHelper.getExistingTableIndices(db.connection, "STORE", false);
        assertEquals(1, droppable.size(), droppable::toString);
        IndexDescription existing = droppable.keySet().iterator().next();
        assertEquals("ix_store_code", droppable.get(existing));
        assertEquals(List.of("code", "kind"), existing.getColumnNames());
        assertEquals(List.of("name"), existing.getIncludedColumnNames());
        assertTrue(existing.isUnique() && existing.isFiltered());
        // The expected text shows the form used for comparison: lower case, with spaces and
        // parentheses removed.
        assertEquals("name<>''andkindin'a','b'", existing.getFilteringConditionForEquals());

        IndexDescription declared = declared(DECLARED[0]);
        // Equal descriptions must also hash alike, because the read indexes are map keys that the
        // second test looks up by declared descriptions.
        assertEquals(declared, existing);
        assertEquals(declared.hashCode(), existing.hashCode());
        assertNotEquals(declared(DECLARED[1]), existing, "key columns in another order");
        assertNotEquals(declared(DECLARED[2]), existing, "not unique");

        // The primary key's index is left out unless constraint indexes are asked for.
        Map<IndexDescription, String> all = IndexesHelper.getExistingTableIndices(db.connection).get("store");
        // The two entries are ix_store_code and store_pkey; the outer map is keyed by the
        // lower-case table name.
        assertEquals(2, all.size(), all::toString);
        assertTrue(all.containsValue("store_pkey"));
    }

    @Test
    void createsAndDropsDeclaredIndex() throws Exception {
        // Read back equal: [3] with PostgreSQL's columns and filter, [4] with the table clustered on it.
        // [3] has a fill factor of its own, the others take the given one.
        Map<TableIndex, Integer> fillFactors = Map.of(DECLARED[0], 80, DECLARED[3], 90, DECLARED[4], 80);
        // Map.of has no fixed iteration order, which does not matter here because each pass
        // creates and then drops its own index, leaving the table as setUp made it.
        for (TableIndex tableIndex : fillFactors.keySet()) {
            IndexDescription declared = IndexDescription.createDeclared("Store", tableIndex, true, true, 80, true);
            String name = IndexesHelper.getDeclaredIndexName(tableIndex, "Store");
            for (DdlInfo ddl : declared.getSqlCreateString("create " + name, true, new PostgreSQL10Dialect(), name)) {
                DBUtil.execute(db.connection, ddl.getDdl());
            }

            Map<IndexDescription, String> existing = IndexesHelper.getExistingTableIndices(db.connection, "Store", false);
            // Unquoted names are stored in lower case, so the declared name is compared lowered;
            // finding it under the declared description proves the read-back index equals that
            // declaration.
            assertEquals(name.toLowerCase(), existing.get(declared), existing::toString);
            String definition = (String) db.value("SELECT indexdef FROM pg_indexes WHERE indexname = ?", name.toLowerCase());
            // The stored definition text shows the fill factor that was applied: 80 for [0] and
            // [4], 90 for [3].
            assertTrue(definition.contains("WITH (fillfactor='" + fillFactors.get(tableIndex) + "')"), definition);

            for (DdlInfo ddl : declared.getSqlDropStringOnly("drop " + name, true, true, name)) {
                DBUtil.execute(db.connection, ddl.getDdl());
            }
            // value returns null when the query finds no row, so null here means the index is
            // gone.
            assertNull(db.value("SELECT indexname FROM pg_indexes WHERE indexname = ?", name.toLowerCase()));
        }
    }

    private static IndexDescription declared(TableIndex tableIndex) {
        return IndexDescription.createDeclared("Store", tableIndex, true, true, FillFactorGroup.DEFAULT.getValue(), false);
    }
}
