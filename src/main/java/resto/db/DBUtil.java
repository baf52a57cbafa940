package resto.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

/**
 * Static helpers over JDBC for PostgreSQL and MS SQL: schema checks and changes, type names and
 * SQL fragments per database, and queries. Names are compared case-blind. SQL errors are thrown
 * as {@link RestoException}s naming the statement.
 * <p>
 * Column types may be given in MS SQL terms (uniqueidentifier, nvarchar(n), datetime, tinyint,
 * bit, ntext, image); on PostgreSQL the DDL helpers translate them to the matching types.
 */
public final class DBUtil {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** Gets a result set (or, for a row mapper, the current row) and returns a value from it. */
    @FunctionalInterface
    public interface ResultSetFunction<T> {
        T apply(ResultSet rs) throws SQLException;
    }

    /** MS SQL type names (as regular expressions) and their PostgreSQL counterparts, applied in order. */
    private static final String[][] POSTGRES_TYPES = {
            {"\\bn?varchar\\s*\\(\\s*max\\s*\\)", "text"},
            {"\\bvarbinary\\s*\\(\\s*max\\s*\\)", "bytea"},
            {"\\bnvarchar\\b", "varchar"},
            {"\\bnchar\\b", "char"},
            {"\\bntext\\b", "text"},
            {"\\buniqueidentifier\\b", "uuid"},
            {"\\b(small)?datetime2?\\b", "timestamp"},
            {"\\btinyint\\b", "smallint"},
            {"\\bbit\\b", "boolean"},
            {"\\bimage\\b", "bytea"},
    };
    private static final Pattern[] POSTGRES_TYPE_PATTERNS = Arrays.stream(POSTGRES_TYPES)
            .map(t -> Pattern.compile(t[0], Pattern.CASE_INSENSITIVE))
            .toArray(Pattern[]::new);

    private DBUtil() {
    }

    // ---------------------------------------------------------------- database kind and names

    public static boolean isPostgreSQL(@NotNull Connection connection) {
        try {
            return connection.getMetaData().getDatabaseProductName().toLowerCase(Locale.ROOT).contains("postgres");
        } catch (SQLException e) {
            throw RestoException.wrap(e);
        }
    }

    /** PostgreSQL and MS SQL 2008 and later support indexes with a WHERE clause. */
    public static boolean supportsFilteredIndexes(@NotNull Connection connection) {
        try {
            return isPostgreSQL(connection) || connection.getMetaData().getDatabaseMajorVersion() >= 10;
        } catch (SQLException e) {
            throw RestoException.wrap(e);
        }
    }

    /** The name as the catalogs compare it: lower case. */
    @NotNull
    public static String toSafeCase(@NotNull String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    /** Commits the connection's transaction (nothing to do in autocommit mode). */
    public static void commit(@NotNull Connection connection) {
        try {
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            throw RestoException.wrap(e);
        }
    }

    // ---------------------------------------------------------------- type names and SQL fragments

    @NotNull
    public static String getGuidTypeName(@NotNull Connection connection) {
        return isPostgreSQL(connection) ? "uuid" : "uniqueidentifier";
    }

    @NotNull
    public static String getBooleanTypeName(@NotNull Connection connection) {
        return isPostgreSQL(connection) ? "boolean" : "bit";
    }

    /** The SQL literal of the boolean value. */
    @NotNull
    public static String getBooleanValue(@NotNull Connection connection, boolean value) {
        if (isPostgreSQL(connection)) {
            return value ? "true" : "false";
        }
        return value ? "1" : "0";
    }

    /** A string type of 255 characters. */
    @NotNull
    public static String getCharTypeName(@NotNull Connection connection) {
        return getCharTypeName(connection, 255);
    }

    @NotNull
    public static String getCharTypeName(@NotNull Connection connection, int length) {
        return String.format(isPostgreSQL(connection) ? "varchar(%d)" : "nvarchar(%d)", length);
    }

    /** An unlimited string type. */
    @NotNull
    public static String getTextTypeName(@NotNull Connection connection) {
        return isPostgreSQL(connection) ? "text" : "ntext";
    }

    @NotNull
    public static String getDateTimeTypeName(@NotNull Connection connection) {
        return isPostgreSQL(connection) ? "timestamp" : "datetime";
    }

    /** The type of amounts and prices. */
    @NotNull
    public static String getNumericTypeWithPrecision(@NotNull Connection connection) {
        return "numeric(19, 9)";
    }

    /** The SQL call that makes a new random GUID. */
    @NotNull
    public static String getGuidNewIdFunction(@NotNull Connection connection) {
        return isPostgreSQL(connection) ? "gen_random_uuid()" : "NEWID()";
    }

    /** The SQL expression of the current local date and time. */
    @NotNull
    public static String getGetDateFunction(@NotNull Connection connection) {
        return isPostgreSQL(connection) ? "LOCALTIMESTAMP" : "GETDATE()";
    }

    @NotNull
    public static String getCharLengthFunctionName(@NotNull Connection connection) {
        return isPostgreSQL(connection) ? "length" : "LEN";
    }

    /** {@code LIMIT n} to end a PostgreSQL query with, or an empty string on MS SQL. */
    @NotNull
    public static String getLimitClauseOrEmpty(@NotNull Connection connection, int rows) {
        return isPostgreSQL(connection) ? " LIMIT " + rows + " " : "";
    }

    /** {@code TOP n} to follow SELECT with on MS SQL, or an empty string on PostgreSQL. */
    @NotNull
    public static String getTopClauseOrEmpty(@NotNull Connection connection, int rows) {
        return isPostgreSQL(connection) ? "" : " TOP " + rows + " ";
    }

    /**
     * PostgreSQL expression that rounds a timestamp column to the precision MS SQL keeps for
     * datetime: whole milliseconds ending in 0, 3 or 7 (.xx0-.xx1 to 0, .xx2-.xx4 to 3,
     * .xx5-.xx8 to 7, .xx9 up to the next 0).
     */
    @NotNull
    public static String getTruncateDateAsMssqlClause(@NotNull String column) {
        return String.format("(date_trunc('milliseconds', %1$s) + interval '1 millisecond' * "
                + "(ARRAY[0, -1, 1, 0, -1, 2, 1, 0, -1, 1])[CAST(floor(extract(milliseconds FROM %1$s)) AS int) %% 10 + 1])",
                column);
    }

    /** SQL expression of January 1st, 00:00 of the year held in an integer column. */
    @NotNull
    public static String getDateTimeFromYearClause(@NotNull Connection connection, @NotNull String yearColumn) {
        return isPostgreSQL(connection)
                ? String.format("make_timestamp(%s, 1, 1, 0, 0, 0)", yearColumn)
                : String.format("CONVERT(datetime, CAST(%s AS varchar(4)) + '0101', 112)", yearColumn);
    }

    /** SQL expression of the month number (1-12) of a date/time column. */
    @NotNull
    public static String getMonthFromDateTimeClause(@NotNull Connection connection, @NotNull String column) {
        return isPostgreSQL(connection)
                ? String.format("CAST(EXTRACT(MONTH FROM %s) AS int)", column)
                : String.format("MONTH(%s)", column);
    }

    /**
     * SQL expression of a number from 1 to {@code maxValue} derived from a column's value (a hash),
     * so that rows with different values mostly get different numbers.
     */
    @NotNull
    public static String getColumnToPositiveNumberSelectClause(@NotNull Connection connection, @NotNull String column,
                                                               int maxValue) {
        return isPostgreSQL(connection)
                ? String.format("CAST(('x' || substr(md5(CAST(%s AS text)), 1, 15))::bit(60)::bigint %% %d + 1 AS int)",
                                column, maxValue)
                : String.format("CAST(ABS(CAST(CHECKSUM(%s) AS bigint)) %% %d + 1 AS int)", column, maxValue);
    }

    // ---------------------------------------------------------------- schema checks

    public static boolean tableExists(@NotNull Connection connection, @NotNull String table) {
        return !queryList(connection, String.format(
                "SELECT table_name FROM information_schema.tables WHERE lower(table_name) = lower(?) AND table_schema = %s",
                currentSchema(connection)), rs -> rs.getString(1), table).isEmpty();
    }

    public static boolean columnExists(@NotNull Connection connection, @NotNull String table, @NotNull String column) {
        return findColumn(connection, table, column) != null;
    }

    /** Whether the table has all the columns (false when the table is missing). */
    public static boolean columnsExist(@NotNull Connection connection, @NotNull String table, @NotNull String... columns) {
        final List<String> existing = getTableColumnNames(connection, table).stream()
                .map(DBUtil::toSafeCase)
                .collect(Collectors.toList());
        return Arrays.stream(columns).allMatch(column -> existing.contains(toSafeCase(column)));
    }

    /** Throws a {@link RestoException} starting with {@code message} when the table or a column is missing. */
    public static void assertTableAndColumnsExist(@NotNull Connection connection, @NotNull String message,
                                                  @NotNull String table, @NotNull String... columns) {
        if (!tableExists(connection, table)) {
            throw RestoException.format("%s: table %s does not exist", message, table);
        }
        final List<String> existing = getTableColumnNames(connection, table).stream()
                .map(DBUtil::toSafeCase)
                .collect(Collectors.toList());
        final List<String> missing = Arrays.stream(columns)
                .filter(column -> !existing.contains(toSafeCase(column)))
                .collect(Collectors.toList());
        if (!missing.isEmpty()) {
            throw RestoException.format("%s: table %s has no columns %s", message, table, missing);
        }
    }

    /** The table's column names in their order (empty when the table is missing). */
    @NotNull
    public static List<String> getTableColumnNames(@NotNull Connection connection, @NotNull String table) {
        return queryList(connection, String.format(
                "SELECT column_name FROM information_schema.columns WHERE lower(table_name) = lower(?) AND table_schema = %s "
                        + "ORDER BY ordinal_position", currentSchema(connection)), rs -> rs.getString(1), table);
    }

    /** Whether the column exists and does not allow NULL. */
    public static boolean isColumnNotNull(@NotNull Connection connection, @NotNull String table, @NotNull String column) {
        final ColumnInfo info = findColumn(connection, table, column);
        return info != null && !info.nullable;
    }

    /**
     * The column's type as DDL can name it, or null when there is no such column. PostgreSQL
     * gives its internal type names ("bool", "int4", "uuid", "bytea", "oid", "varchar(255)",
     * "numeric(19,9)"), MS SQL its own ("bit", "int", "nvarchar(255)", "nvarchar(max)").
     */
    @Nullable
    public static String getColumnType(@NotNull Connection connection, @NotNull String table, @NotNull String column) {
        final ColumnInfo info = findColumn(connection, table, column);
        return info == null ? null : info.type;
    }

    public static boolean isEmptyTable(@NotNull Connection connection, @NotNull String table) {
        return queryList(connection, String.format("SELECT 1 WHERE EXISTS (SELECT 1 FROM %s)", table),
                         rs -> rs.getInt(1)).isEmpty();
    }

    public static boolean tablePrimaryKeyExists(@NotNull Connection connection, @NotNull String table) {
        return getPrimaryKeyName(connection, table) != null;
    }

    /** The primary key's columns in key order, in lower case (empty without a primary key). */
    @NotNull
    public static List<String> getPKColumns(@NotNull Connection connection, @NotNull String table) {
        return queryList(connection, String.format(
                "SELECT k.column_name                                                         \n"
                        + "  FROM information_schema.table_constraints c                      \n"
                        + "  JOIN information_schema.key_column_usage k                       \n"
                        + "    ON k.constraint_schema = c.constraint_schema                   \n"
                        + "   AND k.constraint_name = c.constraint_name                       \n"
                        + "   AND k.table_name = c.table_name                                 \n"
                        + " WHERE c.constraint_type = 'PRIMARY KEY'                           \n"
                        + "   AND lower(c.table_name) = lower(?) AND c.table_schema = %s      \n"
                        + " ORDER BY k.ordinal_position", currentSchema(connection)),
                rs -> toSafeCase(rs.getString(1)), table);
    }

    // ---------------------------------------------------------------- tables

    public static void dropTable(@NotNull Connection connection, @NotNull String table) {
        execute(connection, String.format("DROP TABLE %s", table));
    }

    public static void dropTableIfExists(@NotNull Connection connection, @NotNull String table) {
        if (tableExists(connection, table)) {
            dropTable(connection, table);
        }
    }

    public static void truncateTable(@NotNull Connection connection, @NotNull String table) {
        execute(connection, String.format("TRUNCATE TABLE %s", table));
    }

    public static void truncateTableIfExists(@NotNull Connection connection, @NotNull String table) {
        if (tableExists(connection, table)) {
            truncateTable(connection, table);
        }
    }

    public static void renameTable(@NotNull Connection connection, @NotNull String table, @NotNull String newName) {
        if (isPostgreSQL(connection)) {
            execute(connection, String.format("ALTER TABLE %s RENAME TO %s", table, newName));
        } else {
            prepareAndExecute(connection, "EXEC sp_rename ?, ?", table, newName);
        }
    }

    /** Creates an empty table with the columns (names, types and nullability) of another. */
    public static void createTableLike(@NotNull Connection connection, @NotNull String sourceTable,
                                       @NotNull String newTable) {
        if (isPostgreSQL(connection)) {
            execute(connection, String.format("CREATE TABLE %s (LIKE %s)", newTable, sourceTable));
        } else {
            execute(connection, String.format("SELECT * INTO %s FROM %s WHERE 1 = 0", newTable, sourceTable));
        }
    }

    /**
     * Creates the table with the columns (name, definition: type and constraints), or adds the
     * columns it lacks when it exists.
     */
    @SafeVarargs
    public static void createOrAlterTable(@NotNull Connection connection, @NotNull String table,
                                          @NotNull Pair<String, String>... columns) {
        if (!tableExists(connection, table)) {
            createTable(connection, table, columns);
            return;
        }
        for (Pair<String, String> column : columns) {
            if (!columnExists(connection, table, column.getFirstStrict())) {
                execute(connection, String.format("ALTER TABLE %s ADD %s %s", table, column.getFirst(),
                                                  toDatabaseType(connection, column.getSecond())));
            }
        }
    }

    /** Drops the table when it exists and creates it anew with the columns (name, definition). */
    @SafeVarargs
    public static void dropAndCreateTable(@NotNull Connection connection, @NotNull String table,
                                          @NotNull Pair<String, String>... columns) {
        dropTableIfExists(connection, table);
        createTable(connection, table, columns);
    }

    private static void createTable(@NotNull Connection connection, @NotNull String table,
                                    @NotNull Pair<String, String>[] columns) {
        execute(connection, String.format("CREATE TABLE %s (%s)", table, Arrays.stream(columns)
                .map(column -> column.getFirst() + " " + toDatabaseType(connection, column.getSecond()))
                .collect(Collectors.joining(", "))));
    }

    /**
     * Makes the columns (name, type) the table's primary key: drops the old key, makes the
     * columns NOT NULL (MS SQL needs their type for that) and adds the key with the fill factor
     * (none when not positive).
     */
    public static void updateColumnsPK(@NotNull Connection connection, @NotNull String table, int fillFactor,
                                       @NotNull List<Pair<String, String>> columns) {
        final boolean postgres = isPostgreSQL(connection);
        final String oldKey = getPrimaryKeyName(connection, table);
        if (oldKey != null) {
            execute(connection, String.format("ALTER TABLE %s DROP CONSTRAINT %s", table, quote(connection, oldKey)));
        }
        for (Pair<String, String> column : columns) {
            execute(connection, postgres
                    ? String.format("ALTER TABLE %s ALTER COLUMN %s SET NOT NULL", table, column.getFirst())
                    : String.format("ALTER TABLE %s ALTER COLUMN %s %s NOT NULL", table, column.getFirst(), column.getSecond()));
        }
        final String keyColumns = columns.stream().map(Pair::getFirst).collect(Collectors.joining(", "));
        final String with = fillFactor > 0 ? String.format(" WITH (FILLFACTOR = %d)", fillFactor) : "";
        execute(connection, postgres
                ? String.format("ALTER TABLE %s ADD PRIMARY KEY (%s)%s", table, keyColumns, with)
                : String.format("ALTER TABLE %1$s ADD CONSTRAINT PK_%1$s PRIMARY KEY (%2$s)%3$s", table, keyColumns, with));
    }

    /**
     * Deletes the rows that repeat the values of {@code keyColumns}, keeping in each group the
     * first row by {@code orderColumns}.
     */
    public static void deleteDuplicates(@NotNull Connection connection, @NotNull List<String> keyColumns,
                                        @NotNull List<String> orderColumns, @NotNull String table) {
        final String numbered = String.format("ROW_NUMBER() OVER (PARTITION BY %s ORDER BY %s)",
                                              String.join(", ", keyColumns), String.join(", ", orderColumns));
        if (isPostgreSQL(connection)) {
            execute(connection, String.format("DELETE FROM %1$s WHERE ctid IN "
                    + "(SELECT ctid FROM (SELECT ctid, %2$s AS rn FROM %1$s) numbered WHERE rn > 1)", table, numbered));
        } else {
            execute(connection, String.format("WITH numbered AS (SELECT %2$s AS rn FROM %1$s) "
                    + "DELETE FROM numbered WHERE rn > 1", table, numbered));
        }
    }

    /**
     * Drops the indexes (and unique constraints) of the table that include the column, except the
     * primary key, so the column can be altered or dropped.
     */
    public static void dropAffectedIndices(@NotNull Connection connection, @NotNull String table, @NotNull String column) {
        if (isPostgreSQL(connection)) {
            final List<Pair<String, String>> indexes = queryList(connection,
                    "SELECT i.relname, con.conname                                                    \n"
                            + "  FROM pg_index x                                                      \n"
                            + "  JOIN pg_class t ON t.oid = x.indrelid                                \n"
                            + "  JOIN pg_class i ON i.oid = x.indexrelid                              \n"
                            + "  LEFT JOIN pg_constraint con ON con.conindid = x.indexrelid AND con.conrelid = t.oid \n"
                            + " WHERE lower(t.relname) = lower(?) AND pg_table_is_visible(t.oid)     \n"
                            + "   AND NOT x.indisprimary                                              \n"
                            + "   AND EXISTS (SELECT 1 FROM pg_attribute a                            \n"
                            + "                WHERE a.attrelid = t.oid AND a.attnum = ANY (x.indkey) \n"
                            + "                  AND lower(a.attname) = lower(?))",
                    rs -> Pair.create(rs.getString(1), rs.getString(2)), table, column);
            for (Pair<String, String> index : indexes) {
                execute(connection, index.getSecond() != null
                        ? String.format("ALTER TABLE %s DROP CONSTRAINT %s", table, quote(connection, index.getSecond()))
                        : String.format("DROP INDEX %s", quote(connection, index.getFirst())));
            }
        } else {
            final List<Pair<String, Boolean>> indexes = queryList(connection,
                    "SELECT DISTINCT i.name, i.is_unique_constraint                                   \n"
                            + "  FROM sys.indexes i                                                   \n"
                            + "  JOIN sys.index_columns ic ON ic.object_id = i.object_id AND ic.index_id = i.index_id \n"
                            + "  JOIN sys.columns c ON c.object_id = ic.object_id AND c.column_id = ic.column_id \n"
                            + " WHERE i.object_id = OBJECT_ID(?) AND c.name = ?                      \n"
                            + "   AND i.is_primary_key = 0 AND i.type > 0",
                    rs -> Pair.create(rs.getString(1), rs.getBoolean(2)), table, column);
            for (Pair<String, Boolean> index : indexes) {
                execute(connection, Boolean.TRUE.equals(index.getSecond())
                        ? String.format("ALTER TABLE %s DROP CONSTRAINT %s", table, quote(connection, index.getFirst()))
                        : String.format("DROP INDEX %s ON %s", quote(connection, index.getFirst()), table));
            }
        }
    }

    // ---------------------------------------------------------------- columns

    /** Adds the column; {@code nullable} false adds it NOT NULL (the table must then be empty). */
    public static void createColumn(@NotNull Connection connection, @NotNull String table, @NotNull String column,
                                    @NotNull String type, boolean nullable) {
        execute(connection, String.format("ALTER TABLE %s ADD %s %s %s", table, column,
                                          toDatabaseType(connection, type), nullable ? "NULL" : "NOT NULL"));
    }

    public static void createNullableColumn(@NotNull Connection connection, @NotNull String table, @NotNull String column,
                                            @NotNull String type) {
        createColumn(connection, table, column, type, true);
    }

    /** Adds the column as nullable unless it exists. */
    public static void createColumnIfNotExists(@NotNull Connection connection, @NotNull String table,
                                               @NotNull String column, @NotNull String type) {
        if (!columnExists(connection, table, column)) {
            createNullableColumn(connection, table, column, type);
        }
    }

    /**
     * Sets the type and nullability of the column when it exists; {@code notNull} true makes it
     * NOT NULL, false makes it nullable.
     */
    public static void alterColumnIfExists(@NotNull Connection connection, @NotNull String table, @NotNull String column,
                                           @NotNull String type, boolean notNull) {
        if (columnExists(connection, table, column)) {
            alterColumn(connection, table, column, type, notNull);
        }
    }

    /**
     * Creates the column, or changes the type of an existing one. {@code nullable} gives the
     * nullability; null creates it nullable and keeps the nullability of an existing column.
     */
    public static void createOrAlterColumn(@NotNull Connection connection, @NotNull String table, @NotNull String column,
                                           @NotNull String type, @Nullable Boolean nullable) {
        if (!columnExists(connection, table, column)) {
            createColumn(connection, table, column, type, nullable == null || nullable);
        } else {
            alterColumn(connection, table, column, type,
                        nullable == null ? isColumnNotNull(connection, table, column) : !nullable);
        }
    }

    /**
     * Ensures the column exists with the type, sets its NULL values to the SQL expression
     * {@code valueSql} and then gives it the nullability.
     */
    public static void fillColumn(@NotNull Connection connection, @NotNull String table, @NotNull String column,
                                  @NotNull String type, boolean nullable, @NotNull String valueSql) {
        fillColumn(connection, table, column, type, nullable, new QueryBuilder(
                String.format("UPDATE %1$s SET %2$s = %3$s WHERE %2$s IS NULL", table, column, valueSql)));
    }

    /**
     * Ensures the column exists with the type, runs {@code fillQuery} (which sets the column's
     * values) and then gives the column the nullability.
     */
    public static void fillColumn(@NotNull Connection connection, @NotNull String table, @NotNull String column,
                                  @NotNull String type, boolean nullable, @NotNull QueryBuilder fillQuery) {
        createColumnIfNotExists(connection, table, column, type);
        fillQuery.execute(connection);
        alterColumn(connection, table, column, type, !nullable);
    }

    /** Renames the column (which must exist). */
    public static void renameColumn(@NotNull Connection connection, @NotNull String table, @NotNull String column,
                                    @NotNull String newName) {
        if (isPostgreSQL(connection)) {
            execute(connection, String.format("ALTER TABLE %s RENAME COLUMN %s TO %s", table, column, newName));
        } else {
            prepareAndExecute(connection, "EXEC sp_rename ?, ?, 'COLUMN'", table + "." + column, newName);
        }
    }

    public static void renameColumnIfExists(@NotNull Connection connection, @NotNull String table, @NotNull String column,
                                            @NotNull String newName) {
        if (columnExists(connection, table, column)) {
            renameColumn(connection, table, column, newName);
        }
    }

    /**
     * Drops the column (which must exist). On MS SQL its default constraint and the indexes that
     * include it are dropped first, as PostgreSQL does by itself.
     */
    public static void dropColumn(@NotNull Connection connection, @NotNull String table, @NotNull String column) {
        if (!isPostgreSQL(connection)) {
            dropAffectedIndices(connection, table, column);
            final List<String> defaults = queryList(connection,
                    "SELECT d.name FROM sys.default_constraints d                                  \n"
                            + "  JOIN sys.columns c ON c.object_id = d.parent_object_id AND c.column_id = d.parent_column_id \n"
                            + " WHERE d.parent_object_id = OBJECT_ID(?) AND c.name = ?",
                    rs -> rs.getString(1), table, column);
            for (String constraint : defaults) {
                execute(connection, String.format("ALTER TABLE %s DROP CONSTRAINT %s", table, quote(connection, constraint)));
            }
        }
        execute(connection, String.format("ALTER TABLE %s DROP COLUMN %s", table, column));
    }

    public static void dropColumnIfExists(@NotNull Connection connection, @NotNull String table, @NotNull String column) {
        if (columnExists(connection, table, column)) {
            dropColumn(connection, table, column);
        }
    }

    private static void alterColumn(@NotNull Connection connection, @NotNull String table, @NotNull String column,
                                    @NotNull String type, boolean notNull) {
        if (isPostgreSQL(connection)) {
            final String pgType = toDatabaseType(connection, type);
            // An explicit cast lets PostgreSQL convert between types it does not cast implicitly
            // (e.g. varchar to uuid); a no-op or widening cast does not rewrite the table.
            execute(connection, String.format(
                    "ALTER TABLE %1$s ALTER COLUMN %2$s TYPE %3$s USING CAST(%2$s AS %3$s), ALTER COLUMN %2$s %4$s",
                    table, column, pgType, notNull ? "SET NOT NULL" : "DROP NOT NULL"));
        } else {
            execute(connection, String.format("ALTER TABLE %s ALTER COLUMN %s %s %s", table, column, type,
                                              notNull ? "NOT NULL" : "NULL"));
        }
    }

    /** The type (or column definition) in the terms of the connection's database. */
    @NotNull
    private static String toDatabaseType(@NotNull Connection connection, @Nullable String type) {
        String result = String.valueOf(type);
        if (isPostgreSQL(connection)) {
            for (int i = 0; i < POSTGRES_TYPE_PATTERNS.length; i++) {
                result = POSTGRES_TYPE_PATTERNS[i].matcher(result).replaceAll(POSTGRES_TYPES[i][1]);
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- statements and queries

    /** Runs the statement as it is; {@link #prepareAndExecute} binds arguments to its {@code ?} parameters. */
    public static void execute(@NotNull Connection connection, @Language("SQL") @NotNull String sql) {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            throw failure(e, sql);
        }
    }

    /** Logs the statement after {@code logPrefix} at info level, then runs it. */
    public static void execute(@NotNull Connection connection, @Language("SQL") @NotNull String sql,
                               @NotNull String logPrefix) {
        LOG.info(logPrefix + sql);
        execute(connection, sql);
    }

    /** Runs the statement with the arguments; returns whether its first result is a result set. */
    public static boolean prepareAndExecute(@NotNull Connection connection, @Language("SQL") @NotNull String sql,
                                            Object... args) {
        return new QueryBuilder(sql, args).execute(connection);
    }

    /** Runs the statement with the arguments; returns the number of rows changed. */
    public static int prepareAndExecuteUpdate(@NotNull Connection connection, @Language("SQL") @NotNull String sql,
                                              Object... args) {
        return new QueryBuilder(sql, args).executeUpdate(connection);
    }

    /** Runs the statement once for each argument array, as one batch. */
    public static void prepareAndExecuteBatch(@NotNull Connection connection, @Language("SQL") @NotNull String sql,
                                              @NotNull List<Object[]> argsList) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            final boolean postgres = isPostgreSQL(connection);
            for (Object[] args : argsList) {
                QueryBuilder.bind(statement, postgres, args);
                statement.addBatch();
            }
            statement.executeBatch();
        } catch (SQLException e) {
            throw failure(e, sql);
        }
    }

    /** Runs the query with the arguments and hands its result set to {@code proc}. */
    public static void prepareAndExecuteQuery(@NotNull Connection connection, @Language("SQL") @NotNull String sql,
                                              @NotNull QueryBuilder.DbCursorProc proc, Object... args) {
        new QueryBuilder(sql, args).executeQuery(connection, proc);
    }

    /** Runs the query and hands its result set to {@code proc}. */
    public static void executeQuery(@NotNull Connection connection, @Language("SQL") @NotNull String sql,
                                    @NotNull QueryBuilder.DbCursorProc proc) {
        new QueryBuilder(sql).executeQuery(connection, proc);
    }

    /**
     * The rows of the query with the arguments, each an array of its column values. GUIDs come
     * as their text on both databases.
     */
    @NotNull
    public static List<Object[]> executeQuery(@NotNull Connection connection, @Language("SQL") @NotNull String sql,
                                              Object... args) {
        return queryList(connection, sql, rs -> {
            final Object[] row = new Object[rs.getMetaData().getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = getValue(rs, i + 1);
            }
            return row;
        }, args);
    }

    /** The rows of the query, each a map from column label to value in column order. */
    @NotNull
    public static List<Map<String, Object>> executeQueryAndMapRows(@NotNull Connection connection,
                                                                   @Language("SQL") @NotNull String sql, Object... args) {
        return queryList(connection, sql, rs -> {
            final ResultSetMetaData metaData = rs.getMetaData();
            final Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                row.put(metaData.getColumnLabel(i), getValue(rs, i));
            }
            return row;
        }, args);
    }

    /** Runs the query with the arguments and returns what {@code function} makes of its result set. */
    public static <T> T callQuery(@NotNull Connection connection, @Language("SQL") @NotNull String sql,
                                  @NotNull ResultSetFunction<T> function, Object... args) {
        final List<T> result = new ArrayList<>(1);
        new QueryBuilder(sql, args).executeQuery(connection, rs -> result.add(function.apply(rs)));
        return result.get(0);
    }

    /** Maps each row of the query with {@code rowMapper}, which reads the current row only. */
    @NotNull
    public static <T> List<T> executeQueryForList(@NotNull Connection connection, @Language("SQL") @NotNull String sql,
                                                  @NotNull ResultSetFunction<T> rowMapper, Object... args) {
        return queryList(connection, sql, rowMapper, args);
    }

    /** The GUID in the column of the current row, or null. */
    @Nullable
    public static Guid getGuid(@NotNull ResultSet rs, @NotNull String column, @NotNull Connection connection)
            throws SQLException {
        return toGuid(isPostgreSQL(connection) ? rs.getObject(column) : rs.getString(column));
    }

    /** The GUID in the column (1-based) of the current row, or null. */
    @Nullable
    public static Guid getGuid(@NotNull ResultSet rs, int column, @NotNull Connection connection) throws SQLException {
        return toGuid(isPostgreSQL(connection) ? rs.getObject(column) : rs.getString(column));
    }

    @Nullable
    private static Guid toGuid(@Nullable Object value) {
        if (value instanceof UUID) {
            return new Guid((UUID) value);
        }
        return value == null ? null : Guid.fromString(value.toString());
    }

    /** A column value as the MS SQL driver gives it: a PostgreSQL uuid becomes its text. */
    @Nullable
    private static Object getValue(@NotNull ResultSet rs, int column) throws SQLException {
        final Object value = rs.getObject(column);
        return value instanceof UUID ? value.toString() : value;
    }

    @NotNull
    private static <T> List<T> queryList(@NotNull Connection connection, @NotNull String sql,
                                         @NotNull ResultSetFunction<T> rowMapper, Object... args) {
        final List<T> result = new ArrayList<>();
        new QueryBuilder(sql, args).executeQuery(connection, rs -> {
            while (rs.next()) {
                result.add(rowMapper.apply(rs));
            }
        });
        return result;
    }

    /** The SQL function giving the schema that unqualified table names resolve to. */
    @NotNull
    private static String currentSchema(@NotNull Connection connection) {
        return isPostgreSQL(connection) ? "current_schema()" : "SCHEMA_NAME()";
    }

    /** The exact name (as the catalogs give it) quoted as an identifier. */
    @NotNull
    private static String quote(@NotNull Connection connection, @NotNull String name) {
        return isPostgreSQL(connection) ? '"' + name.replace("\"", "\"\"") + '"' : '[' + name.replace("]", "]]") + ']';
    }

    @Nullable
    private static String getPrimaryKeyName(@NotNull Connection connection, @NotNull String table) {
        final List<String> names = queryList(connection, String.format(
                "SELECT constraint_name FROM information_schema.table_constraints                   \n"
                        + " WHERE constraint_type = 'PRIMARY KEY' AND lower(table_name) = lower(?) AND table_schema = %s",
                currentSchema(connection)), rs -> rs.getString(1), table);
        return names.isEmpty() ? null : names.get(0);
    }

    private static final class ColumnInfo {
        final String type;
        final boolean nullable;

        ColumnInfo(String type, boolean nullable) {
            this.type = type;
            this.nullable = nullable;
        }
    }

    @Nullable
    private static ColumnInfo findColumn(@NotNull Connection connection, @NotNull String table, @NotNull String column) {
        final boolean postgres = isPostgreSQL(connection);
        final List<ColumnInfo> columns = queryList(connection, String.format(
                "SELECT %s, character_maximum_length, numeric_precision, numeric_scale, is_nullable \n"
                        + "  FROM information_schema.columns                                              \n"
                        + " WHERE lower(table_name) = lower(?) AND lower(column_name) = lower(?) AND table_schema = %s",
                postgres ? "udt_name" : "data_type", currentSchema(connection)), rs -> {
            String type = rs.getString(1);
            final int length = rs.getInt(2);
            final boolean hasLength = !rs.wasNull();
            final int precision = rs.getInt(3);
            final boolean hasPrecision = !rs.wasNull();
            final int scale = rs.getInt(4);
            if (type.matches("(?i)n?(var)?char|bpchar|(var)?binary") && hasLength) {
                type += length < 0 ? "(max)" : "(" + length + ")";
            } else if (type.matches("(?i)numeric|decimal") && hasPrecision) {
                type += "(" + precision + "," + scale + ")";
            }
            return new ColumnInfo(type, "YES".equalsIgnoreCase(rs.getString(5)));
        }, table, column);
        return columns.isEmpty() ? null : columns.get(0);
    }

    @NotNull
    private static RestoException failure(@NotNull SQLException e, @NotNull String sql) {
        return new RestoException(String.format("%s%nSQL: %s", e.getMessage(), sql), e);
    }
}
