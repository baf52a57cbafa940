package resto.db.upgrade;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.DBUtil;
import resto.db.EntityRecord;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.utils.Exceptions;

/**
 * Reads and writes entities in the table {@code entity} (id, type, xml, revision, deleted,
 * lastModifyNode). Writes stamp rows with the DAO's transaction revision; loads of several
 * entities include deleted ones unless the method says otherwise.
 */
public class XMLEntityDao {
    /** Entities read per query by {@link #iterateAll()}. */
    private static final int ITERATION_BATCH_SIZE = 500;

    @NotNull
    private final Connection connection;
    private final int transactionRevision;
    /** Whether the column lastModifyNode exists; it is added by a 1.5 script. */
    private boolean lastModifyNodeExists;

    public XMLEntityDao(@NotNull Connection connection, int transactionRevision) {
        this.connection = connection;
        this.transactionRevision = transactionRevision;
    }

    /** A DAO for the revision following the database's current one (DBVersion). */
    public XMLEntityDao(@NotNull Connection connection) {
        // The DBVersion revision must be numeric; a database at revision 41 gets a DAO writing
        // revision 42.
        this(connection, ((Number) new QueryBuilder("SELECT revision FROM DBVersion").uniqueResultStrict(connection)).intValue() + 1);
    }

    public int getTransactionRevision() {
        return transactionRevision;
    }

    // ----- writing

    /** Inserts the entity as a new row with the transaction revision. */
    public void save(@NotNull XMLEntity entity) {
        final EntityRecord record = entity.getRecord();
        final QueryBuilder query = new QueryBuilder("INSERT INTO entity (id, type, xml, revision, deleted");
        final List<Object> args = new ArrayList<>(Arrays.asList(record.getId(), record.getType(), record.getXml(),
                transactionRevision, record.isDeleted()));
        if (hasLastModifyNode()) {
            query.append(", lastModifyNode");
            args.add(record.getLastModifyNode());
        }
        // One placeholder per argument: 5, or 6 when lastModifyNode exists.
        query.append(") VALUES (" + placeholders(args.size()) + ")", args.toArray()).executeUpdate(connection);
        // Set only after the insert succeeded, since a failed insert throws first.
        record.setRevision(transactionRevision);
    }

    /** Writes the entity's XML, class name and deleted flag over its row, with the transaction revision. */
    public void update(@NotNull XMLEntity entity) {
        // False means no row has the entity's id.
        if (!tryUpdate(entity, true)) {
            throw RestoException.format("Cannot update %s: it is not stored", entity);
        }
    }

    /** As {@link #update(XMLEntity)}, keeping the row's revision. */
    public void updateWithSameRevision(@NotNull XMLEntity entity) {
        if (!tryUpdate(entity, false)) {
            throw RestoException.format("Cannot update %s: it is not stored", entity);
        }
    }

    /** Updates the entity's row, or inserts one when there is none. */
    public void saveOrUpdate(@NotNull XMLEntity entity) {
        // The update is tried first; only when it matched no row is a new row inserted.
        if (!tryUpdate(entity, true)) {
            save(entity);
        }
    }

    public void updateAll(@NotNull Collection<? extends XMLEntity> entities) {
        for (XMLEntity entity : entities) {
            update(entity);
        }
    }

    /** Deletes the entity's row. */
    public void delete(@NotNull XMLEntity entity) {
        // Removes the row outright rather than setting the deleted flag; the entity object is left
        // unchanged.
        new QueryBuilder("DELETE FROM entity WHERE id = ?", entity.getId()).executeUpdate(connection);
    }

    private boolean tryUpdate(@NotNull XMLEntity entity, boolean newRevision) {
        final EntityRecord record = entity.getRecord();
        final QueryBuilder query = new QueryBuilder("UPDATE entity SET type = ?, xml = ?, deleted = ?",
                record.getType(), record.getXml(), record.isDeleted());
        if (newRevision) {
            query.append(", revision = ?", transactionRevision);
        }
        if (hasLastModifyNode()) {
            query.append(", lastModifyNode = ?", record.getLastModifyNode());
        }
        final boolean updated = query.append(" WHERE id = ?", record.getId()).executeUpdate(connection) > 0;
        // With the same revision kept, the record's revision is left as it was read.
        if (updated && newRevision) {
            record.setRevision(transactionRevision);
        }
        return updated;
    }

    // ----- loading one entity

    /** The entity with the id; it must exist. */
    @NotNull
    public XMLEntity load(@NotNull Guid id) {
        final XMLEntity entity = tryLoad(id);
        if (entity == null) {
            throw RestoException.format("Entity %s not found", id);
        }
        return entity;
    }

    /** The entity of the class with the id; it must exist. */
    @NotNull
    public XMLEntity load(@NotNull String type, @NotNull Guid id) {
        final XMLEntity entity = tryLoad(type, id);
        if (entity == null) {
            throw RestoException.format("Entity %s[%s] not found", type, id);
        }
        return entity;
    }

    /** The entity with the id (deleted or not), or null. */
    @Nullable
    public XMLEntity tryLoad(@NotNull Guid id) {
        // Only the first row is taken; duplicates are not checked.
        return single(select(" WHERE id = ?", id));
    }

    /** The entity of the class with the id (deleted or not), or null. */
    @Nullable
    public XMLEntity tryLoad(@NotNull String type, @NotNull Guid id) {
        return single(select(" WHERE id = ? AND type = ?", id, type));
    }

    /** The one non-deleted entity of the class; there must be exactly one. */
    @NotNull
    public XMLEntity loadSingleton(@NotNull String type) {
        final XMLEntity entity = tryLoadSingleton(type);
        if (entity == null) {
            throw RestoException.format("No %s found", type);
        }
        return entity;
    }

    /** The one non-deleted entity of the class, or null when there is none; several are an error. */
    @Nullable
    public XMLEntity tryLoadSingleton(@NotNull String type) {
        final List<XMLEntity> entities = loadAllNotDeleted(type);
        // Checked before single() so that extra singletons are reported rather than silently
        // dropped.
        if (entities.size() > 1) {
            throw Exceptions.illegalState("%d entities of the singleton class %s found", entities.size(), type);
        }
        return single(entities);
    }

    /** The entity that the owner's reference property points at; both must exist. */
    @NotNull
    public XMLEntity getXMLEntityProperty(@NotNull XMLValue owner, @NotNull String propertyName) {
        // getProperty throws when the property is missing; a null reference is reported here.
        final Guid id = owner.getProperty(propertyName).getGuidValue();
        if (id == null) {
            throw Exceptions.illegalState("The reference %s in %s is null", propertyName, owner.getElementName());
        }
        return load(id);
    }

    /**
     * The entity that the owner's reference property points at; null when there is no owner, the
     * property is missing or null, or the entity does not exist.
     */
    @Nullable
    public XMLEntity tryGetXMLEntityProperty(@Nullable XMLValue owner, @NotNull String propertyName) {
        final XMLValue property = owner == null ? null : owner.tryGetProperty(propertyName);
        final Guid id = property == null ? null : property.getGuidValue();
        return id == null ? null : tryLoad(id);
    }

    // ----- loading many

    /** All entities of the classes, deleted ones included. */
    @NotNull
    public List<XMLEntity> loadAll(@NotNull String type, String... moreTypes) {
        return loadAll(types(type, moreTypes));
    }

    /** All entities of the classes, deleted ones included. */
    @NotNull
    public List<XMLEntity> loadAll(@NotNull List<String> types) {
        // An empty list would produce "IN ()", so it returns a new mutable list without a query.
        return types.isEmpty() ? new ArrayList<>() : select(typeCondition(types), types.toArray());
    }

    @NotNull
    public List<XMLEntity> loadAllNotDeleted(@NotNull String type, String... moreTypes) {
        return loadAllNotDeleted(types(type, moreTypes));
    }

    @NotNull
    public List<XMLEntity> loadAllNotDeleted(@NotNull List<String> types) {
        if (types.isEmpty()) {
            return new ArrayList<>();
        }
        final List<Object> args = new ArrayList<>(types);
        // The deleted flag goes last to match its placeholder after the type placeholders.
        args.add(false);
        return select(typeCondition(types) + " AND deleted = ?", args.toArray());
    }

    /** The deleted entities of all classes. */
    @NotNull
    public List<XMLEntity> loadAllDeleted() {
        return select(" WHERE deleted = ?", true);
    }

    /**
     * All entities, deleted ones included, read a batch at a time while iterating; entities
     * deleted meanwhile are skipped.
     */
    @NotNull
    public Iterable<XMLEntity> iterateAll() {
        return iterate(new QueryBuilder("SELECT id FROM entity"));
    }

    /** As {@link #iterateAll()}, for the entities of the classes. */
    @NotNull
    public Iterable<XMLEntity> iterateAll(@NotNull String type, String... moreTypes) {
        final List<String> types = types(type, moreTypes);
        return iterate(new QueryBuilder("SELECT id FROM entity" + typeCondition(types), types.toArray()));
    }

    @NotNull
    private Iterable<XMLEntity> iterate(@NotNull QueryBuilder idQuery) {
        // Each call to iterator() runs the id query again, so a new iteration sees the ids present
        // at that moment; rows inserted during an iteration are not returned by it.
        return () -> {
            final List<Guid> ids = new ArrayList<>();
            idQuery.executeQuery(connection, rs -> {
                while (rs.next()) {
                    ids.add(toGuid(rs.getObject(1)));
                }
            });
            return new Iterator<XMLEntity>() {
                private int next;
                private Iterator<XMLEntity> batch = Collections.emptyIterator();

                @Override
                public boolean hasNext() {
                    // A loop, not an if: a batch whose ids were all deleted meanwhile is empty,
                    // and the next one must be tried. With 1200 ids the batches are 0–500,
                    // 500–1000 and 1000–1200; next may pass the size, which ends the loop.
                    while (!batch.hasNext() && next < ids.size()) {
                        batch = loadBatch(ids.subList(next, Math.min(next + ITERATION_BATCH_SIZE, ids.size())));
                        next += ITERATION_BATCH_SIZE;
                    }
                    return batch.hasNext();
                }

                @Override
                public XMLEntity next() {
                    // hasNext() loads the next batch when the current one is used up.
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    return batch.next();
                }
            };
        };
    }

    /** The entities with the ids that still exist, in the ids' order. */
    @NotNull
    private Iterator<XMLEntity> loadBatch(@NotNull List<Guid> ids) {
        final Map<Guid, XMLEntity> byId = new HashMap<>();
        // At most ITERATION_BATCH_SIZE placeholders per query.
        for (XMLEntity entity : select(" WHERE id IN (" + placeholders(ids.size()) + ")", ids.toArray())) {
            byId.put(entity.getId(), entity);
        }
        final List<XMLEntity> result = new ArrayList<>(byId.size());
        // IN does not keep the order of the ids, so results are put back in the ids' order; ids
        // with no row are skipped.
        for (Guid id : ids) {
            final XMLEntity entity = byId.get(id);
            if (entity != null) {
                result.add(entity);
            }
        }
        return result.iterator();
    }

    // ----- SQL

    @NotNull
    private List<XMLEntity> select(@NotNull String condition, Object... args) {
        // Read once so that the column list and read() agree even if the column appears meanwhile.
        final boolean withNode = hasLastModifyNode();
        final List<XMLEntity> result = new ArrayList<>();
        new QueryBuilder("SELECT id, type, xml, revision, deleted" + (withNode ? ", lastModifyNode" : "") + " FROM entity" + condition, args)
                .executeQuery(connection, rs -> {
                    while (rs.next()) {
                        result.add(read(rs, withNode));
                    }
                });
        return result;
    }

    @NotNull
    private static XMLEntity read(@NotNull ResultSet rs, boolean withNode) throws SQLException {
        final Guid id = toGuid(rs.getObject(1));
        final String xml = rs.getString(3);
        // A row without an id or XML cannot become an entity, so the load fails.
        if (id == null || xml == null) {
            throw RestoException.format("Entity %s of type %s has no %s", id, rs.getString(2), id == null ? "id" : "XML");
        }
        // Column indexes follow the select list: 1 id, 2 type, 3 xml, 4 revision, 5 deleted, 6
        // lastModifyNode.
        final EntityRecord record = new EntityRecord(id, rs.getString(2), xml, rs.getInt(4), rs.getBoolean(5));
        if (withNode) {
            record.setLastModifyNode(toGuid(rs.getObject(6)));
        }
        return XMLEntity.fromRecord(record);
    }

    @Nullable
    private static Guid toGuid(@Nullable Object value) {
        // Goes through the text form, so any driver type for the id column is parsed the same way.
        return value == null ? null : Guid.parseUUID(String.valueOf(value));
    }

    @Nullable
    private static XMLEntity single(@NotNull List<XMLEntity> entities) {
        return entities.isEmpty() ? null : entities.get(0);
    }

    @NotNull
    private static List<String> types(@NotNull String type, String... moreTypes) {
        final List<String> types = new ArrayList<>();
        types.add(type);
        types.addAll(Arrays.asList(moreTypes));
        return types;
    }

    @NotNull
    private static String typeCondition(@NotNull List<String> types) {
        return " WHERE type IN (" + placeholders(types.size()) + ")";
    }

    @NotNull
    private static String placeholders(int count) {
        return String.join(", ", Collections.nCopies(count, "?"));
    }

    private boolean hasLastModifyNode() {
        // Only a found column is remembered, so the column added by a script is seen at once.
        if (!lastModifyNodeExists) {
            // Each call queries the metadata again until the column is found.
            lastModifyNodeExists = DBUtil.columnExists(connection, "entity", "lastModifyNode");
        }
        return lastModifyNodeExists;
    }
}
