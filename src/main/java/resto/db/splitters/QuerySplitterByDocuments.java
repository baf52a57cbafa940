/*
 * Loads every distinct non-null id from one column of the table in a single query, sorted, and
 * keeps them all in memory. It then passes the ids to the processor in consecutive slices of
 * docsInBatch. It optionally commits after each slice; the provider decides this once per run.
 * Call docsInBatch before splitAndProcess to change the default slice size.
 */
package resto.db.splitters;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.utils.log4j.RestoLogger;

/**
 * Runs a job over the documents whose ids a table's column holds (null ids left out), a given
 * number of documents per batch, in id order.
 */
public class QuerySplitterByDocuments {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    private static final int DEFAULT_DOCS_IN_BATCH = 1000;

    @NotNull
    private final String tableName;
    @NotNull
    private final String documentIdColumnName;
    @NotNull
    private final CommittingBatchPropertyProvider committingBatchPropertyProvider;
    private int docsInBatch = DEFAULT_DOCS_IN_BATCH;

    /**
     * The provider is asked about the table whether to commit after each batch.
     */
    public QuerySplitterByDocuments(@NotNull String tableName,
                                    @NotNull String documentIdColumnName,
                                    @NotNull CommittingBatchPropertyProvider committingBatchPropertyProvider) {
        this.tableName = tableName;
        this.documentIdColumnName = documentIdColumnName;
        this.committingBatchPropertyProvider = committingBatchPropertyProvider;
    }

    @NotNull
    public QuerySplitterByDocuments docsInBatch(int docsInBatch) {
        // A size of zero would keep the batch loop from ever advancing, so only positive sizes are
        // accepted.
        if (docsInBatch < 1) {
            throw new IllegalArgumentException("Documents in batch must be positive: " + docsInBatch);
        }
        this.docsInBatch = docsInBatch;
        return this;
    }

    public void splitAndProcess(@NotNull Connection connection, @NotNull DocumentBatchProcessor processor) {
        List<Guid> documentIds = new ArrayList<>();
        // The table and column names are formatted straight into the SQL text, so callers must
        // pass names the database accepts as written.
        new QueryBuilder(String.format("SELECT DISTINCT %s FROM %s WHERE %s IS NOT NULL ORDER BY %s",
                documentIdColumnName, tableName, documentIdColumnName, documentIdColumnName))
                .executeQuery(connection, rs -> {
                    while (rs.next()) {
                        documentIds.add(Guid.parseUUID(rs.getString(1)));
                    }
                });

        boolean commitEachBatch = committingBatchPropertyProvider.shouldCommitEachBatch(tableName);
        LOG.info.format("Processing %s by %s: %d documents, %d per batch", tableName, documentIdColumnName,
                documentIds.size(), docsInBatch);
        // With 2500 ids and 1000 per batch, the slices are [0,1000), [1000,2000) and [2000,2500).
        // An empty result gives no processor calls and no commits.
        for (int from = 0; from < documentIds.size(); from += docsInBatch) {
            List<Guid> batch = documentIds.subList(from, Math.min(from + docsInBatch, documentIds.size()));
            if (LOG.isDebugEnabled()) {
                LOG.debug.format("Processing %s: documents %d-%d of %d", tableName, from + 1, from + batch.size(),
                        documentIds.size());
            }
            // The processor gets its own list rather than a subList view backed by the whole id
            // list.
            processor.processBatch(new ArrayList<>(batch));
            if (commitEachBatch) {
                DBUtil.commit(connection);
            }
        }
    }
}
