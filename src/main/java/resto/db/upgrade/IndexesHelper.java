/*
 * Builds IndexDescription keys for a table's existing indexes from the PostgreSQL or MS SQL
 * catalogue, and derives names for indexes declared through TableIndex. Both public readers go
 * through readIndexes, which picks the dialect from the connection, appends the optional table and
 * droppable-only conditions to a fixed catalogue query, and fills a case-blind map from table name
 * to an insertion-ordered map of description to index name. On PostgreSQL one row carries a whole
 * index; on MS SQL rows are per column and are first folded into MssqlIndex holders. getFillFactor
 * and the name builder stand apart and only share toFillFactor and hash.
 */
package resto.db.upgrade;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.TableIndex;

/**
 * Reads indexes from the database catalogue (PostgreSQL: the current schema; MS SQL: the default
 * schema) and names declared ones. Only plain ascending column indexes are read (B-tree on
 * PostgreSQL, clustered and nonclustered rowstore on MS SQL): indexes on expressions, descending
 * columns or other access methods cannot be described and are left out.
 */
public final class IndexesHelper {
    /**
     * Prefix of generated names; a TableIndex that carries its own name never gets it.
     */
    private static final String DECLARED_INDEX_NAME_PREFIX = "upg_ix_";
    /** PostgreSQL cuts longer names (NAMEDATALEN - 1 bytes). */
    private static final int MAX_INDEX_NAME_BYTES = 63;

    /**
     * Each row is one index: indnkeyatts counts the key columns, and the ordered columns array
     * lists those keys first and then the INCLUDE columns, so the reader splits it at key_count.
     * The filters drop invalid indexes, indexes on expressions and any index with a nonzero
     * per-column option flag (as DESC or NULLS FIRST set), and relkind 'I' marks an index of a
     * partitioned table.
     */
    private static final String POSTGRES_INDEXES_SQL =
            "SELECT t.relname AS table_name                                                           \n" +
            "     , i.relname AS index_name                                                           \n" +
            "     , ix.indisunique AS is_unique                                                       \n" +
            "     , ix.indisclustered AS is_clustered                                                 \n" +
            "     , ix.indnkeyatts AS key_count                                                       \n" +
            "     , i.relkind = 'I' AS is_partitioned                                                 \n" +
            "     , pg_get_expr(ix.indpred, ix.indrelid) AS filter                                    \n" +
            "     , (SELECT o.option_value                                                            \n" +
            "          FROM pg_options_to_table(i.reloptions) o                                       \n" +
            "         WHERE o.option_name = 'fillfactor') AS fill_factor                              \n" +
            "     , ARRAY(SELECT a.attname::text                                                      \n" +
            "               FROM unnest(ix.indkey::int2[]) WITH ORDINALITY AS k(attnum, ord)          \n" +
            "               JOIN pg_attribute a ON a.attrelid = ix.indrelid AND a.attnum = k.attnum   \n" +
            "              ORDER BY k.ord) AS columns                                                 \n" +
            "  FROM pg_index ix                                                                       \n" +
            "  JOIN pg_class i ON i.oid = ix.indexrelid                                               \n" +
            "  JOIN pg_class t ON t.oid = ix.indrelid                                                 \n" +
            "  JOIN pg_namespace n ON n.oid = t.relnamespace                                          \n" +
            "  JOIN pg_am am ON am.oid = i.relam                                                      \n" +
            " WHERE n.nspname = current_schema()                                                      \n" +
            "   AND am.amname = 'btree'                                                               \n" +
            "   AND ix.indisvalid                                                                     \n" +
            "   AND ix.indexprs IS NULL                                                               \n" +
            "   AND NOT EXISTS (SELECT 1 FROM unnest(ix.indoption::int2[]) AS f(flags) WHERE f.flags <> 0) \n";
    /**
     * Both sides are lowered, so the given name matches the table whatever case it was created in.
     */
    private static final String POSTGRES_TABLE_CONDITION =
            "   AND lower(t.relname) = lower(?)                                                       \n";
    // Indexes of constraints and those attached to a partitioned index cannot be dropped by DROP INDEX.
    private static final String POSTGRES_DROPPABLE_CONDITION =
            "   AND NOT i.relispartition                                                              \n" +
            "   AND NOT EXISTS (SELECT 1                                                              \n" +
            "                     FROM pg_constraint c                                                \n" +
            "                    WHERE c.conrelid = ix.indrelid                                       \n" +
            "                      AND c.conindid = ix.indexrelid                                     \n" +
            "                      AND c.contype IN ('p', 'u', 'x'))                                  \n";

    /**
     * Yields one row per index column, for clustered (type 1) and nonclustered (type 2) indexes
     * only; descending keys are not filtered here but in readMssqlIndexes.
     */
    private static final String MSSQL_INDEXES_SQL =
            "SELECT t.name AS table_name                                                              \n" +
            "     , i.name AS index_name                                                              \n" +
            "     , i.is_unique                                                                       \n" +
            "     , i.type                                                                            \n" +
            "     , i.fill_factor                                                                     \n" +
            "     , i.filter_definition                                                               \n" +
            "     , c.name AS column_name                                                             \n" +
            "     , ic.is_included_column                                                             \n" +
            "     , ic.is_descending_key                                                              \n" +
            "     , ic.key_ordinal                                                                    \n" +
            "  FROM sys.indexes i                                                                     \n" +
            "  JOIN sys.tables t ON t.object_id = i.object_id                                         \n" +
            "  JOIN sys.index_columns ic ON ic.object_id = i.object_id AND ic.index_id = i.index_id   \n" +
            "  JOIN sys.columns c ON c.object_id = ic.object_id AND c.column_id = ic.column_id        \n" +
            " WHERE i.type IN (1, 2)                                                                  \n" +
            "   AND i.is_hypothetical = 0                                                             \n" +
            "   AND t.is_ms_shipped = 0                                                               \n" +
            "   AND t.schema_id = SCHEMA_ID()                                                         \n";
    /**
     * Plain equality, so whether case matters follows the database collation.
     */
    private static final String MSSQL_TABLE_CONDITION =
            "   AND t.name = ?                                                                        \n";
    /**
     * Keeps out the indexes behind primary key and unique constraints.
     */
    private static final String MSSQL_DROPPABLE_CONDITION =
            "   AND i.is_primary_key = 0                                                              \n" +
            "   AND i.is_unique_constraint = 0                                                        \n";

    private IndexesHelper() {
    }

    /**
     * The table's indexes by description, valued by index name. With
     * {@code includeConstraintIndexes} false, only indexes that DROP INDEX can remove are returned:
     * those of primary key, unique and exclusion constraints, and PostgreSQL indexes attached to a
     * partitioned table's index, are left out.
     */
    @NotNull
    public static Map<IndexDescription, String> getExistingTableIndices(@NotNull Connection connection,
                                                                        @NotNull String tableName,
                                                                        boolean includeConstraintIndexes) {
        // The map from readIndexes is case-blind, so the table is found whatever case the
        // catalogue holds its name in; a table with no matching index is absent and gives null.
        Map<IndexDescription, String> indexes = readIndexes(connection, tableName, includeConstraintIndexes).get(tableName);
        // With no indexes a new empty LinkedHashMap is returned rather than null.
        return indexes != null ? indexes : new LinkedHashMap<>();
    }

    /**
     * All indexes (constraints' ones too) of all tables, by table name; the map's keys are
     * case-blind, and a table without indexes is absent.
     */
    @NotNull
    public static Map<String, Map<IndexDescription, String>> getExistingTableIndices(@NotNull Connection connection) {
        // Null skips the table condition and true skips the droppable-only condition.
        return readIndexes(connection, null, true);
    }

    /**
     * The table's fill factor: PostgreSQL's table storage parameter, MS SQL's clustered index
     * one; {@link FillFactorGroup#UNKNOWN}'s value when not set.
     */
    public static int getFillFactor(@NotNull Connection connection, @NotNull String tableName) {
        // On PostgreSQL only ordinary ('r') and partitioned ('p') tables of the current schema are
        // looked at; on MS SQL the table's clustered index is read, so a table without one returns
        // no row and the default stays.
        QueryBuilder query = DBUtil.isPostgreSQL(connection)
                ? new QueryBuilder(
                        "SELECT (SELECT o.option_value                                 \n" +
                        "          FROM pg_options_to_table(c.reloptions) o            \n" +
                        "         WHERE o.option_name = 'fillfactor')                  \n" +
                        "  FROM pg_class c                                             \n" +
                        "  JOIN pg_namespace n ON n.oid = c.relnamespace               \n" +
                        " WHERE n.nspname = current_schema()                           \n" +
                        "   AND c.relkind IN ('r', 'p')                                \n" +
                        "   AND lower(c.relname) = lower(?)                            \n",
                        tableName)
                : new QueryBuilder(
                        "SELECT i.fill_factor                                          \n" +
                        "  FROM sys.indexes i                                          \n" +
                        " WHERE i.object_id = OBJECT_ID(?)                             \n" +
                        "   AND i.type = 1                                             \n",
                        tableName);
        // A one-element array lets the result lambda store the value; it starts at the UNKNOWN
        // value for the no-row case.
        int[] fillFactor = {FillFactorGroup.UNKNOWN.getValue()};
        query.executeQuery(connection, rs -> {
            if (rs.next()) {
                // Read as text because PostgreSQL gives an option string and MS SQL a number;
                // toFillFactor parses both.
                fillFactor[0] = toFillFactor(rs.getString(1));
            }
        });
        return fillFactor[0];
    }

    /**
     * Whether the indexes (of one table) show a PostgreSQL partitioned table.
     */
    public static boolean isPartitionedPostgresTable(@NotNull Map<IndexDescription, String> indexes) {
        // Descriptions read from MS SQL are built with false for this flag, so for them the answer
        // is false.
        return indexes.keySet().stream().anyMatch(IndexDescription::isPartitioned);
    }

    /**
     * One "name: description" line per index, ordered by name.
     */
    @NotNull
    public static String indexesMapToString(@NotNull Map<IndexDescription, String> indexes) {
        // Sorting by index name case-insensitively gives a stable listing: entries named ix_b and
        // IX_a print as "  IX_a: ..." then "  ix_b: ...", the description coming from its
        // toString.
        return indexes.entrySet().stream()
                .sorted(Map.Entry.comparingByValue(String.CASE_INSENSITIVE_ORDER))
                .map(entry -> String.format("  %s: %s", entry.getValue(), entry.getKey()))
                .collect(Collectors.joining("\n"));
    }

    /**
     * The annotation's name, else "upg_ix_&lt;table&gt;_&lt;columns&gt;", with a hash of the
     * uniqueness, included columns and filter when any of them is set, so that declarations on the
     * same columns get different names; a name too long for PostgreSQL is cut and ends with a hash
     * of the whole name.
     */
    @NotNull
    public static String getDeclaredIndexName(@NotNull TableIndex tableIndex, @NotNull String tableName) {
        // An explicit name is returned as it is, with no prefix, character replacement or cutting.
        if (!tableIndex.name().isEmpty()) {
            return tableIndex.name();
        }
        // For table Orders on columns a and b this gives upg_ix_Orders_a_b.
        String name = DECLARED_INDEX_NAME_PREFIX + tableName + "_" + String.join("_", tableIndex.columnNames());
        // Concatenates the settings that can differ between indexes on the same columns; when all
        // are false or empty the variant is empty and no hash is added, so a plain index keeps the
        // readable name.
        String variant = (tableIndex.unique() ? "unique" : "")
                + String.join(",", tableIndex.includedColumnNames())
                + tableIndex.filteringCondition()
                + tableIndex.postgresFilteringCondition();
        if (!variant.isEmpty()) {
            // A unique index on Orders(a, b) becomes upg_ix_Orders_a_b_ followed by the eight hex
            // digits of the hash of "unique".
            name += "_" + hash(variant);
        }
        // Every character that is not a letter, digit or underscore becomes an underscore, so a
        // name with spaces or dots still yields one identifier; this runs after the hash is added,
        // and its hex digits pass unchanged.
        name = name.replaceAll("[^\\p{L}\\p{N}_]", "_");
        // Length is counted in UTF-8 bytes, as PostgreSQL counts it, since letters outside ASCII
        // take two or more bytes each.
        if (name.getBytes(StandardCharsets.UTF_8).length > MAX_INDEX_NAME_BYTES) {
            // The suffix hashes the full uncut name, so two long names that share their first
            // characters still end differently.
            String suffix = "_" + hash(name);
            StringBuilder cut = new StringBuilder();
            for (char c : name.toCharArray()) {
                // Characters are added while the cut plus suffix fit in 63 bytes; for an ASCII
                // name the nine-character suffix leaves the first 54 characters.
                if ((cut.toString() + c + suffix).getBytes(StandardCharsets.UTF_8).length > MAX_INDEX_NAME_BYTES) {
                    break;
                }
                cut.append(c);
            }
            name = cut + suffix;
        }
        return name;
    }

    @NotNull
    private static String hash(@NotNull String text) {
        // String.hashCode formatted with %08x is always eight hex digits; a negative hash prints
        // as its two's complement, as ffffffff for -1.
        return String.format("%08x", text.hashCode());
    }

    private static int toFillFactor(@Nullable String value) {
        // Null means the option is not set; any other value must be a whole number after trimming
        // or parseInt throws NumberFormatException. For example " 90" gives 90, while null or "0"
        // give the UNKNOWN value.
        int fillFactor = value == null ? 0 : Integer.parseInt(value.trim());
        // MS SQL stores 0 for "not set".
        return fillFactor > 0 ? fillFactor : FillFactorGroup.UNKNOWN.getValue();
    }

    @NotNull
    private static Map<String, Map<IndexDescription, String>> readIndexes(@NotNull Connection connection,
                                                                         @Nullable String tableName,
                                                                         boolean includeConstraintIndexes) {
        // Case-insensitive keys let callers look a table up without knowing the case the catalogue
        // stores.
        Map<String, Map<IndexDescription, String>> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // Any connection not recognised as PostgreSQL is read as MS SQL.
        if (DBUtil.isPostgreSQL(connection)) {
            readPostgresIndexes(connection, tableName, includeConstraintIndexes, result);
        } else {
            readMssqlIndexes(connection, tableName, includeConstraintIndexes, result);
        }
        return result;
    }

    private static void readPostgresIndexes(@NotNull Connection connection,
                                            @Nullable String tableName,
                                            boolean includeConstraintIndexes,
                                            @NotNull Map<String, Map<IndexDescription, String>> result) {
        // Each condition starts with AND and is appended after the base query's WHERE, so the
        // ORDER BY has to come last.
        QueryBuilder query = new QueryBuilder(POSTGRES_INDEXES_SQL);
        if (tableName != null) {
            query.append(POSTGRES_TABLE_CONDITION, tableName);
        }
        if (!includeConstraintIndexes) {
            query.append(POSTGRES_DROPPABLE_CONDITION);
        }
        query.append(" ORDER BY t.relname, i.relname");

        query.executeQuery(connection, rs -> {
            while (rs.next()) {
                // The driver returns the text[] column as a String array; for columns [a, b, c]
                // with key_count 2 the keys are [a, b] and [c] is included.
                List<String> columns = Arrays.asList((String[]) rs.getArray("columns").getArray());
                int keyCount = rs.getInt("key_count");
                IndexDescription description = IndexDescription.createExisting(
                        rs.getString("table_name"),
                        columns.subList(0, keyCount),
                        columns.subList(keyCount, columns.size()),
                        rs.getBoolean("is_unique"),
                        rs.getString("filter"),
                        rs.getBoolean("is_clustered") ? IndexType.CLUSTERED : IndexType.NONCLUSTERED,
                        toFillFactor(rs.getString("fill_factor")),
                        rs.getBoolean("is_partitioned"));
                // Rows come in table then index name order, so when two indexes of a table have
                // equal descriptions only the first name is kept.
                result.computeIfAbsent(description.getTableName(), name -> new LinkedHashMap<>())
                        .putIfAbsent(description, rs.getString("index_name"));
            }
        });
    }

    private static void readMssqlIndexes(@NotNull Connection connection,
                                         @Nullable String tableName,
                                         boolean includeConstraintIndexes,
                                         @NotNull Map<String, Map<IndexDescription, String>> result) {
        QueryBuilder query = new QueryBuilder(MSSQL_INDEXES_SQL);
        if (tableName != null) {
            query.append(MSSQL_TABLE_CONDITION, tableName);
        }
        if (!includeConstraintIndexes) {
            query.append(MSSQL_DROPPABLE_CONDITION);
        }
        // Sorting by is_included_column puts key columns before included ones, and key_ordinal
        // keeps the keys in key order, so the lists below are built in index order.
        query.append(" ORDER BY t.name, i.name, ic.is_included_column, ic.key_ordinal, ic.index_column_id");

        // One row per index column: the columns of each index are gathered first.
        Map<List<String>, MssqlIndex> indexes = new LinkedHashMap<>();
        query.executeQuery(connection, rs -> {
            while (rs.next()) {
                // Table and index name together identify an index; the LinkedHashMap keeps the
                // query's order for the second pass.
                MssqlIndex index = indexes.computeIfAbsent(
                        Arrays.asList(rs.getString("table_name"), rs.getString("index_name")),
                        key -> new MssqlIndex());
                // These index-level values repeat on every column row, so each row overwrites them
                // with the same value.
                index.unique = rs.getBoolean("is_unique");
                index.clustered = rs.getInt("type") == 1;
                index.fillFactor = toFillFactor(rs.getString("fill_factor"));
                index.filter = rs.getString("filter_definition");
                String column = rs.getString("column_name");
                if (rs.getBoolean("is_included_column")) {
                    index.includedColumns.add(column);
                } else if (rs.getInt("key_ordinal") > 0) {
                    // key_ordinal 0 marks a partitioning column that is not part of the key.
                    index.columns.add(column);
                    // A single descending key column marks the whole index as not describable, and
                    // the second pass skips it.
                    index.describable &= !rs.getBoolean("is_descending_key");
                }
            }
        });

        // Descriptions are built only once all rows are read, since only then are an index's
        // column lists complete.
        indexes.forEach((key, index) -> {
            if (!index.describable) {
                return;
            }
            IndexDescription description = IndexDescription.createExisting(key.get(0), index.columns,
                    index.includedColumns, index.unique, index.filter,
                    index.clustered ? IndexType.CLUSTERED : IndexType.NONCLUSTERED, index.fillFactor, false);
            // As on PostgreSQL, an index whose description equals an earlier one of the same table
            // is dropped and the earlier name kept.
            result.computeIfAbsent(key.get(0), name -> new LinkedHashMap<>()).putIfAbsent(description, key.get(1));
        });
    }

    /**
     * Mutable holder for one MS SQL index while its column rows are gathered.
     */
    private static final class MssqlIndex {
        final List<String> columns = new ArrayList<>();
        final List<String> includedColumns = new ArrayList<>();
        boolean unique;
        boolean clustered;
        int fillFactor;
        String filter;
        /**
         * Starts true and is cleared by any descending key column.
         */
        boolean describable = true;
    }
}
