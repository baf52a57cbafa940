/*
 * Fills the described columns on PostgreSQL month by month. In each transaction it updates only a
 * bounded number of rows per physical table page and commits after every batch. The constructor
 * rejects other databases, single-transaction options and annotations without an id column.
 * doUpdate creates the columns and sizes the per-page batch from table statistics and the fill
 * factor. For each month range from QuerySplitterByMonths it then repeats the UPDATE built by
 * getSqlQuery until no rows change, and the query's placeholder order must match the argument list
 * doUpdate assembles.
 */
package resto.db.upgrade.updaters;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.splitters.QuerySplitterByMonths;
import resto.db.upgrade.IndexesHelper;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.properties.UpgradeOptions;
import resto.utils.log4j.RestoLogger;

public class MonthlyRowsPerPageTableProcessor extends SplittingByDateTableProcessor {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * All three checks run after the superclass constructor and before doUpdate, so an unsupported
     * setup fails before any column is created.
     */
    MonthlyRowsPerPageTableProcessor(@NotNull ColumnsUpdater columnsUpdater, @NotNull UpgradeOptions options) {
        super(columnsUpdater, options);

        if (!DBUtil.isPostgreSQL(connection)) {
            throw RestoException.format("%s is not supported for MS SQL", this.getClass().getSimpleName());
        }

        if (options.isSingleTransaction()) {
            throw RestoException.format("%s can be run in the multi transactions mode only", this.getClass().getSimpleName());
        }

        if (annotation.idColumn().isEmpty()) {
            throw RestoException.format("%s cannot be used. Id column name is not provided in @%s annotation.",
                    this.getClass().getSimpleName(), AcceleratedUpgrade.class.getSimpleName());
        }
    }

    @Override
    protected void doUpdate() {
        logSqlQuery();

        createColumns(annotation.table(), false);

        long maxNumberOfRowsToBeUpdatedOnPage = calculateMaxNumberOfRowsToBeUpdatedOnPage();
        LOG.info.format("Number of rows to be updated on each page in one transaction: %s", maxNumberOfRowsToBeUpdatedOnPage);

        QuerySplitterByMonths splitter = new QuerySplitterByMonths(annotation.table(), annotation.dateColumn(), this);

        // Each callback receives a half-open month range, inclusive start and exclusive end.
        splitter.splitAndProcess(connection, (dateFromInclusive, dateToExclusive) -> {
            // Argument order follows the placeholders in getSqlQuery: the two dates, then the
            // where clause's arguments, then the value expressions' arguments in SET order, then
            // the per-page limit.
            List<Object> sqlArgs = new ArrayList<>();
            sqlArgs.add(dateFromInclusive);
            sqlArgs.add(dateToExclusive);
            sqlArgs.addAll(getArgsForWhereClause());
            sqlArgs.addAll(getArgsForColumns());
            sqlArgs.add(maxNumberOfRowsToBeUpdatedOnPage);

            // Each pass updates at most the limit on every page and commits. The loop ends only
            // when a pass changes no rows, so the where clause must stop matching rows once they
            // are filled; otherwise the loop never ends.
            while (true) {
                if (new QueryBuilder(getSqlQuery(), sqlArgs.toArray())
                        .executeUpdate(connection) > 0) {
                    DBUtil.commit(connection);
                } else {
                    break;
                }
            }
        });
    }

    /**
     * Estimates how many rows fit in the free space the fill factor leaves on an 8 KiB page, then
     * takes two thirds of that. Example: 81,920,000 bytes and 1,000,000 rows give 81 bytes per row
     * after integer division, and 8192 / 81 = 101 rows per page. With fill factor 90 that gives
     * 101 * 10 / 90 = 11 free rows, and 11 / 1.5 truncates to 7.
     */
    private long calculateMaxNumberOfRowsToBeUpdatedOnPage() {
        // reltuples is the planner's row estimate rather than an exact count, and the join matches
        // on table name alone.
        String sizeQuery =
                "SELECT c.reltuples::bigint AS rows_count                                                                     \n" +
                        "     , pg_relation_size(quote_ident(t.schemaname)::text || '.' || quote_ident(t.tablename)::text) table_size \n" +
                        "  FROM pg_tables t                                                                                           \n" +
                        "  JOIN pg_class c ON t.tablename = c.relname                                                                 \n" +
                        " WHERE t.tablename = ?                                                                                       \n";

        AtomicLong rowsCount = new AtomicLong(0L);
        AtomicLong tableSize = new AtomicLong(0L);

        new QueryBuilder(sizeQuery, DBUtil.toSafeCase(annotation.table()))
                .executeQuery(connection, (ResultSet rs) -> {
                    // Only the first returned row is read; with no row both counters stay 0.
                    if (rs.next()) {
                        rowsCount.set(rs.getLong("rows_count"));
                        tableSize.set(rs.getLong("table_size"));
                    }
                });

        // With no statistics or an empty table, the batch falls back to one row per page.
        if (rowsCount.get() == 0L || tableSize.get() == 0L) {
            return 1L;
        }

        long bytesPerRow = tableSize.get() / rowsCount.get();

        // Happens when the byte size is smaller than the row estimate; returning here also avoids
        // dividing by zero on the next line.
        if (bytesPerRow == 0L) {
            return 1L;
        }

        long pageSize = 1024L * 8L;
        long rowsOnPage = pageSize / bytesPerRow;
        long fillFactor = IndexesHelper.getFillFactor(connection, annotation.table());
        // A fill factor of 100 leaves no free rows, and Math.max below still returns 1.
        long freeRowsOnPage = rowsOnPage * (100L - fillFactor) / fillFactor;

        return Math.max(1L, (long) (freeRowsOnPage / 1.5));
    }

    @Override
    @NotNull
    protected String getSqlQuery() {
        // Fails with NullPointerException when no where step was used. The filter is what lets the
        // repeated update in doUpdate match fewer rows on each pass.
        Objects.requireNonNull(whereDescription, "WHERE-clause must be specified for MonthlyRowsPerPageTableProcessor");

        // ctid::text::point turns a tuple's (block, offset) location into a point whose first
        // coordinate is its page number. ROW_NUMBER per page then lets the UPDATE touch only the
        // first N matching rows of each page, with N bound to the last placeholder. Rows are
        // matched back through the id column, so that column must identify rows uniquely.
        String sqlQuery =
                "WITH rows AS (                                                  \n" +
                        "SELECT id                                                       \n" +
                        "     , page_number                                              \n" +
                        "     , ROW_NUMBER() OVER (PARTITION BY page_number) row_number  \n" +
                        "  FROM (SELECT (ctid::text::point)[0]::bigint AS page_number    \n" +
                        "             , %s AS id                                         \n" + // annotation.idColumn()
                        "          FROM %s                                               \n" + // annotation.table()
                        "         WHERE ? <= %s AND %s < ?                               \n" + // annotation.dateColumn()
                        "           AND (%s)                                             \n" + // whereDescription.getWhereClause()
                        "        )t                                                      \n" +
                        ")                                                               \n" +
                        "UPDATE %s                                                       \n" + // annotation.table()
                        "   SET %s                                                       \n" + // columnsToFill assignments
                        " WHERE EXISTS (SELECT *                                         \n" +
                        "                 FROM rows                                      \n" +
                        "                WHERE %s.%s = rows.id                           \n" + // annotation.table(), annotation.idColumn()
                        "                  AND rows.row_number <= ?)                     \n" +
                        ";                                                               \n";

        // Identifiers and clauses are spliced in as plain text, and only the date bounds, clause
        // arguments and limit are bound as parameters. For columns A and B the SET list becomes A
        // = expr, then a new line starting with , B = expr.
        sqlQuery = String.format(sqlQuery,
                annotation.idColumn(), annotation.table(),
                annotation.dateColumn(), annotation.dateColumn(),
                whereDescription.getWhereClause(),
                annotation.table(), columnsToFill.stream().map(column -> String.format("%s = %s", column.getName(), column.getValueClause())).collect(Collectors.joining("\n     , ")),
                annotation.table(), annotation.idColumn());

        return sqlQuery;
    }
}
