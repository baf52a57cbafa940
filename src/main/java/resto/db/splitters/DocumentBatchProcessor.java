package resto.db.splitters;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;

/**
 * Processes the rows of a batch of documents.
 */
@FunctionalInterface
public interface DocumentBatchProcessor {
    /**
     * Gets its own list of distinct non-null ids in ascending order, at most the batch size.
     */
    void processBatch(@NotNull List<Guid> documentIds);
}
