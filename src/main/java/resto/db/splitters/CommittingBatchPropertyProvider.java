package resto.db.splitters;

import org.jetbrains.annotations.NotNull;

/**
 * Tells a query splitter whether to commit after each batch written to a table.
 */
@FunctionalInterface
public interface CommittingBatchPropertyProvider {
    /**
     * Asked once per splitting run; true makes the splitter commit the connection after each
     * batch.
     */
    boolean shouldCommitEachBatch(@NotNull String tableName);
}
