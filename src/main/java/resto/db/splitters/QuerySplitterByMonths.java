package resto.db.splitters;

import java.sql.Connection;
import java.sql.Timestamp;
import java.time.LocalDate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.utils.log4j.RestoLogger;

/**
 * Runs a job month by month over the months in which a table has rows, by a date column: each
 * batch is [first day of the month, first day of the next month). Months without rows are skipped.
 */
public class QuerySplitterByMonths {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final String tableName;
    @NotNull
    private final String dateColumnName;
    @NotNull
    private final String targetTableName;
    @NotNull
    private final CommittingBatchPropertyProvider committingBatchPropertyProvider;

    /**
     * Splits a job that writes to the table it reads.
     */
    public QuerySplitterByMonths(@NotNull String tableName,
                                 @NotNull String dateColumnName,
                                 @NotNull CommittingBatchPropertyProvider committingBatchPropertyProvider) {
        // The table read is also the one written to, so the provider is asked about it.
        this(tableName, dateColumnName, tableName, committingBatchPropertyProvider);
    }

    /**
     * @param tableName       the table whose date column gives the months
     * @param targetTableName the table the job writes to; the provider is asked about it whether to
     *                        commit after each month
     */
    public QuerySplitterByMonths(@NotNull String tableName,
                                 @NotNull String dateColumnName,
                                 @NotNull String targetTableName,
                                 @NotNull CommittingBatchPropertyProvider committingBatchPropertyProvider) {
        this.tableName = tableName;
        this.dateColumnName = dateColumnName;
        this.targetTableName = targetTableName;
        this.committingBatchPropertyProvider = committingBatchPropertyProvider;
    }

    public void splitAndProcess(@NotNull Connection connection, @NotNull PeriodBatchProcessor processor) {
        // Asked once, about the table written to, not the one read.
        boolean commitEachBatch = committingBatchPropertyProvider.shouldCommitEachBatch(targetTableName);
        int batchCount = 0;
        // No lower bound on the first search: the earliest date overall.
        LocalDate monthStart = findNextMonthWithRows(connection, null);
        while (monthStart != null) {
            // E.g. the earliest date 2024-01-31 gives the batch [2024-01-01, 2024-02-01).
            LocalDate nextMonthStart = monthStart.plusMonths(1);
            batchCount++;
            LOG.info.format("Processing %s by %s: batch %d [%s, %s)...", tableName, dateColumnName, batchCount,
                    monthStart, nextMonthStart);
            processor.processBatch(monthStart, nextMonthStart);
            if (commitEachBatch) {
                DBUtil.commit(connection);
            }
            // Searching from the next month's start visits each month once and ends the loop. Rows
            // only in January and June give two batches, and rows the processor adds to months
            // already done are not revisited.
            monthStart = findNextMonthWithRows(connection, nextMonthStart);
        }
        LOG.info.format("Processing %s by %s finished: %d batches", tableName, dateColumnName, batchCount);
    }

    /**
     * The first day of the month of the earliest date not before {@code from} (of all dates when
     * null), or null when there is none.
     */
    @Nullable
    private LocalDate findNextMonthWithRows(@NotNull Connection connection, @Nullable LocalDate from) {
        // MIN returns one row, holding null when the table has no row at or after the bound.
        QueryBuilder query = new QueryBuilder(String.format("SELECT MIN(%s) FROM %s", dateColumnName, tableName));
        if (from != null) {
            // >= so rows on the first day of the month count.
            query.append(String.format(" WHERE %s >= ?", dateColumnName), from);
        }
        // Holder array, as the lambda can only change an effectively final variable's contents.
        LocalDate[] result = new LocalDate[1];
        query.executeQuery(connection, rs -> {
            if (rs.next()) {
                // The date part is taken in the JVM's time zone.
                Timestamp minDate = rs.getTimestamp(1);
                if (minDate != null) {
                    result[0] = minDate.toLocalDateTime().toLocalDate().withDayOfMonth(1);
                }
            }
        });
        return result[0];
    }
}
