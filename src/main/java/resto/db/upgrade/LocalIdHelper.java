package resto.db.upgrade;

import org.jetbrains.annotations.NotNull;

/**
 * Local ids are the small numbers entities of a class carry besides their guid (property
 * {@code localId}); a new entity takes the largest one plus one.
 */
public final class LocalIdHelper {

    private LocalIdHelper() {
    }

    /** The next free local id among all stored entities of the class, deleted ones included. */
    public static int getNextLocalId(@NotNull XMLEntityDao dao, @NotNull String className) {
        return getNextLocalId(dao.loadAll(className));
    }

    /** The largest local id of the entities plus one; 1 when none has a local id. */
    public static int getNextLocalId(@NotNull Iterable<XMLEntity> entities) {
        // Starting at 0 gives 1 when there are no entities, when none has a local id, or when all
        // of them are negative.
        int max = 0;
        for (XMLEntity entity : entities) {
            // Entities without a local id are skipped rather than read.
            if (!entity.isPropertyNull("localId")) {
                max = Math.max(max, entity.getProperty("localId").getIntValue());
            }
        }
        return max + 1;
    }
}
