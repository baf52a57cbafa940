/*
 * Records the indexes that an upgrade removed and created, as two maps from an index description
 * to the index name. The constructor keeps the given maps themselves, and the getters return those
 * same maps, so changes made through a getter change this holder. add merges another holder into
 * this one.
 */
package resto.db.upgrade.helpers;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.IndexDescription;

public class AffectedIndexes {

    @NotNull
    private final Map<IndexDescription, String> removedIndexes;

    @NotNull
    private final Map<IndexDescription, String> createdIndexes;

    public AffectedIndexes(@NotNull Map<IndexDescription, String> removedIndexes,
                           @NotNull Map<IndexDescription, String> createdIndexes) {
        this.removedIndexes = removedIndexes;
        this.createdIndexes = createdIndexes;
    }

    public static AffectedIndexes empty() {
        return new AffectedIndexes(new HashMap<>(), new HashMap<>());
    }

    public void clear() {
        removedIndexes.clear();
        createdIndexes.clear();
    }

    public void add(@NotNull AffectedIndexes affectedIndexes) {
        // putAll overwrites the name for a description that is already present, so on equal keys
        // the merged-in holder wins.
        this.removedIndexes.putAll(affectedIndexes.removedIndexes);
        this.createdIndexes.putAll(affectedIndexes.createdIndexes);
    }

    public boolean isEmpty() {
        return this.removedIndexes.isEmpty() && this.createdIndexes.isEmpty();
    }

    public @NotNull Map<IndexDescription, String> getRemovedIndexes() {
        return removedIndexes;
    }

    public @NotNull Map<IndexDescription, String> getCreatedIndexes() {
        return createdIndexes;
    }
}
