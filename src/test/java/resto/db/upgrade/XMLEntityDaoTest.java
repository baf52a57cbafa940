/*
 * Exercises XMLEntityDao against a live TestDatabase by seeding entity rows as XML fragments,
 * loading them, editing the XMLEntity/XMLValue tree and checking what lands in the entity table.
 * setUp builds a new database and a dao for every test, and the tests share both through fields;
 * tearDown closes the database afterwards. The tests cover update, updateWithSameRevision, save
 * and the load, loadAll, loadAllNotDeleted and tryLoad variants, including filtering by type and
 * skipping deleted entities.
 */
package resto.db.upgrade;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import resto.db.Guid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class XMLEntityDaoTest {
    private TestDatabase db;
    private XMLEntityDao dao;

    @BeforeEach
    void setUp() throws Exception {
        db = new TestDatabase();
        // The 42 is the revision the dao stamps on writes: update and save both expect 42 in the
        // revision column, while updateWithSameRevision leaves the stored revision at 1.
        dao = new XMLEntityDao(db.connection, 42);
    }

    @AfterEach
    void tearDown() throws Exception {
        db.close();
    }

    @Test
    void updateWritesChangedValuesWithTransactionRevision() throws Exception {
        // The stored document wraps these properties in an <r> root, as the expected XML after the
        // update shows.
        UUID id = db.entity("Store", "<name>Old</name><address><city>A</city><zip>1</zip></address>"
                + "<tags><i>x</i><i>y</i></tags><prices><k>1</k><v>10</v></prices><note>n</note>");

        XMLEntity store = dao.load(guid(id));
        assertEquals("Old", store.getProperty("name").getStringValue());
        store.getProperty("name").setStringValue("New");
        XMLValue address = store.getProperty("address");
        address.getProperty("city").setStringValue("B");
        // Deleting a property drops its element entirely, so the address keeps only <city>.
        address.deleteProperty("zip");
        List<XMLValue> tags = store.getProperty("tags").getCollectionValue();
        // Removing index 0 and appending "z" turns the items x,y into y,z; the new value is still
        // written as <i>z</i>, not under the name passed to newStringValue.
        tags.remove(0);
        tags.add(XMLValue.newStringValue("any", "z"));
        XMLValue pricesValue = store.getProperty("prices");
        Map<XMLValue, XMLValue> prices = pricesValue.getMapValue();
        prices.put(XMLValue.newStringValue("k", "2"), XMLValue.newStringValue("v", "20"));
        // Map entries are stored as alternating <k>/<v> pairs, and the new 2→20 entry is written
        // after the existing 1→10 one.
        pricesValue.setMapValue(prices);
        store.getProperty("note").setStringValue(null);
        // After the string is set to null and the property is recreated with makeNull, the element
        // is written as <note null="1"></note>; on reload it reports isNull and a null string.
        store.createProperty("note").makeNull();
        dao.update(store);

        assertEquals("<r><name>New</name><address><city>B</city></address><tags><i>y</i><i>z</i></tags>"
                + "<prices><k>1</k><v>10</v><k>2</k><v>20</v></prices><note null=\"1\"></note></r>", db.xml(id));
        // Both the stored row and the in-memory entity carry the revision given to the dao.
        assertEquals(42, db.value("SELECT revision FROM entity WHERE id = ?", id));
        assertEquals(42, store.getRevision());

        // This reload reads the stored XML back into a tree, so the asserts below check the
        // written document rather than the edited objects.
        XMLEntity reloaded = dao.load("Store", guid(id));
        assertTrue(reloaded.getProperty("note").isNull());
        assertNull(reloaded.getProperty("note").getStringValue());
        assertEquals("B", reloaded.getProperty("address").getProperty("city").getStringValue());
        assertEquals(List.of("y", "z"), reloaded.getProperty("tags").getCollectionValue().stream()
                .map(XMLValue::getStringValue).collect(Collectors.toList()));
        assertEquals(Map.of("1", "10", "2", "20"), reloaded.getProperty("prices").getMapValue().entrySet().stream()
                .collect(Collectors.toMap(e -> e.getKey().getStringValue(), e -> e.getValue().getStringValue())));
    }

    @Test
    void deletedEntityKeepsRevisionAndIsLeftOutOfNotDeletedLoads() throws Exception {
        // The entity starts with an explicit <deleted>false</deleted>, which setDeleted(true)
        // rewrites in place.
        UUID deleted = db.entity("Store", "<deleted>false</deleted>");
        UUID kept = db.entity("Store", "<name>b</name>");
        UUID user = db.entity("User", "");

        XMLEntity entity = dao.load(guid(deleted));
        entity.setDeleted(true);
        // The stored revision stays at 1 while both the deleted column and the XML element change
        // to true.
        dao.updateWithSameRevision(entity);

        assertEquals(Map.of("revision", 1, "deleted", true, "xml", "<r><deleted>true</deleted></r>"),
                db.rows("SELECT revision, deleted, xml FROM entity WHERE id = ?", deleted).get(0));
        assertTrue(dao.load(guid(deleted)).isDeleted());
        // loadAll returns deleted entities too; only loadAllNotDeleted leaves them out, and the
        // two-type loadAll returns the union of both types.
        assertEquals(Set.of(deleted, kept), ids(dao.loadAll("Store")));
        assertEquals(Set.of(kept), ids(dao.loadAllNotDeleted("Store")));
        assertEquals(Set.of(deleted, kept, user), ids(dao.loadAll("Store", "User")));
        // tryLoad returns null both for an unknown id and for a known id whose type does not
        // match.
        assertNull(dao.tryLoad(Guid.next()));
        assertNull(dao.tryLoad("User", guid(kept)));
    }

    @Test
    void saveInsertsNewEntity() throws Exception {
        Guid id = Guid.next();
        XMLEntity created = XMLEntity.newEntity("Store", id);
        created.createProperty("name").setStringValue("Main");
        created.createProperty("code").makeNull();
        // update refuses an entity that has no row yet, so a new entity has to go through save.
        assertThrows(RuntimeException.class, () -> dao.update(created));

        dao.save(created);

        // save writes the type, the dao's revision, deleted=false, and XML with the id element
        // ahead of the created properties.
        assertEquals(Map.of("type", "Store", "revision", 42, "deleted", false,
                        "xml", "<r><id>" + id + "</id><name>Main</name><code null=\"1\"></code></r>"),
                db.rows("SELECT type, revision, deleted, xml FROM entity WHERE id = ?", id.toUUID()).get(0));
    }

    private static Guid guid(UUID id) {
        // Converts through the string form, because the database helpers work with UUID and the
        // dao works with Guid.
        return Guid.parseUUID(id.toString());
    }

    private static Set<UUID> ids(List<XMLEntity> entities) {
        // Collects into a set, so the assertions ignore the order in which the loads return
        // entities.
        return entities.stream().map(entity -> entity.getId().toUUID()).collect(Collectors.toSet());
    }
}
