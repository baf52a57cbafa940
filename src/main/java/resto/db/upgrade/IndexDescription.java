package resto.db.upgrade;

import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.PostgreSQL81Dialect;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.TableIndex;

/**
 * What an index is, without its name: either declared by an upgrade script or read from the
 * database catalogue. Two descriptions are equal when they have the same table and key columns
 * (in order), included columns (in any order), uniqueness, filter and type, names compared
 * case-blind; fill factors are compared only when both descriptions say it matters.
 */
public final class IndexDescription {
    /**
     * PostgreSQL casts as pg_get_expr writes them (e.g. "::text", "::character varying",
     * "::text[]"), matched in lower-cased text.
     */
    private static final Pattern POSTGRES_CAST = Pattern.compile(
            "::(?:character varying|bit varying|double precision|(?:timestamp|time) with(?:out)? time zone"
                    + "|\"?[a-z_][a-z0-9_]*\"?)(?:\\(\\d+(?:,\\s*\\d+)?\\))?(?:\\[])?");
    /**
     * Whitespace, parentheses and brackets, which databases add or drop when they rewrite a
     * filter.
     */
    private static final Pattern FILTER_NOISE = Pattern.compile("[\\s()\\[\\]]");

    @NotNull
    private final String tableName;
    @NotNull
    private final List<String> columnNames;
    @NotNull
    private final List<String> includedColumnNames;
    private final boolean unique;
    /** Empty when the index is not filtered. */
    @NotNull
    private final String filteringCondition;
    @NotNull
    private final IndexType type;
    private final int fillFactor;
    private final boolean fillFactorMatters;
    /** Names read from the catalogue are exact and are quoted as they are in DDL. */
    private final boolean fromCatalogue;
    /** A PostgreSQL partitioned index (on a partitioned table). */
    private final boolean partitioned;

    // Forms compared by equals and hashCode.
    @NotNull
    private final String tableNameForEquals;
    @NotNull
    private final List<String> columnNamesForEquals;
    @NotNull
    private final List<String> includedColumnNamesForEquals;
    @NotNull
    private final String filteringConditionForEquals;

    private IndexDescription(@NotNull String tableName,
                             @NotNull List<String> columnNames,
                             @NotNull List<String> includedColumnNames,
                             boolean unique,
                             @Nullable String filteringCondition,
                             @NotNull IndexType type,
                             int fillFactor,
                             boolean fillFactorMatters,
                             boolean fromCatalogue,
                             boolean partitioned) {
        this.tableName = tableName;
        // Copied, so later changes to the caller's lists do not reach this description.
        this.columnNames = Collections.unmodifiableList(new ArrayList<>(columnNames));
        this.includedColumnNames = Collections.unmodifiableList(new ArrayList<>(includedColumnNames));
        this.unique = unique;
        // Null becomes "", and a whitespace-only condition counts as no filter.
        this.filteringCondition = filteringCondition == null ? "" : filteringCondition.trim();
        this.type = type;
        this.fillFactor = fillFactor;
        this.fillFactorMatters = fillFactorMatters;
        this.fromCatalogue = fromCatalogue;
        this.partitioned = partitioned;

        // Lower-cased with Locale.ROOT so matching does not depend on the JVM's locale.
        tableNameForEquals = tableName.toLowerCase(Locale.ROOT);
        columnNamesForEquals = columnNames.stream().map(name -> name.toLowerCase(Locale.ROOT)).collect(Collectors.toList());
        // Included columns are sorted, so their order does not affect equality; key column order
        // does.
        includedColumnNamesForEquals = includedColumnNames.stream().map(name -> name.toLowerCase(Locale.ROOT)).sorted().collect(Collectors.toList());
        filteringConditionForEquals = normalizeFilter(this.filteringCondition);
    }

    /**
     * Describes an index declared by a script. On PostgreSQL the postgres-specific columns and
     * condition are used when given; the condition goes through the annotation's provider. Where
     * filtered indexes are not supported, an optional filter is dropped (a mandatory one is kept,
     * and the caller skips the declaration). The annotation's fill factor wins over the given one
     * unless it is {@link FillFactorGroup#UNKNOWN}.
     */
    @NotNull
    public static IndexDescription createDeclared(@NotNull String tableName,
                                                  @NotNull TableIndex tableIndex,
                                                  boolean filteredIndexesAreSupported,
                                                  boolean isPostgres,
                                                  int fillFactor,
                                                  boolean fillFactorMatters) {
        // The PostgreSQL columns are used only when some are given; an empty array falls back to
        // the common ones.
        String[] columns = isPostgres && tableIndex.postgresColumnNames().length > 0
                ? tableIndex.postgresColumnNames()
                : tableIndex.columnNames();
        String condition = isPostgres && !tableIndex.postgresFilteringCondition().isEmpty()
                ? tableIndex.postgresFilteringCondition()
                : tableIndex.filteringCondition();
        Function<String, String> provider;
        try {
            // A new provider per call, through the public no-argument constructor; failure to
            // create it is rethrown.
            provider = tableIndex.filteringConditionProvider().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw RestoException.rethrow(e);
        }
        // The provider sees the chosen condition, possibly empty.
        condition = provider.apply(condition);
        // A mandatory filter is kept even where filters are not supported; the caller then skips
        // the declaration.
        if (!filteredIndexesAreSupported && tableIndex.filteringIsOptional()) {
            condition = "";
        }

        // A set annotation fill factor overrides the argument, e.g. DEFAULT gives 90 whatever was
        // passed.
        return new IndexDescription(
                tableName,
                Arrays.asList(columns),
                Arrays.asList(tableIndex.includedColumnNames()),
                tableIndex.unique(),
                condition,
                tableIndex.clustered() ? IndexType.CLUSTERED : IndexType.NONCLUSTERED,
                tableIndex.fillFactor() != FillFactorGroup.UNKNOWN ? tableIndex.fillFactor().getValue() : fillFactor,
                fillFactorMatters,
                false,
                false);
    }

    /**
     * Describes an index read from the catalogue; the fill factor is {@link FillFactorGroup#UNKNOWN}'s
     * value when not set.
     */
    @NotNull
    static IndexDescription createExisting(@NotNull String tableName,
                                           @NotNull List<String> columnNames,
                                           @NotNull List<String> includedColumnNames,
                                           boolean unique,
                                           @Nullable String filteringCondition,
                                           @NotNull IndexType type,
                                           int fillFactor,
                                           boolean partitioned) {
        // Catalogue descriptions pass fillFactorMatters false, so equals never compares their fill
        // factor.
        return new IndexDescription(tableName, columnNames, includedColumnNames, unique, filteringCondition, type,
                fillFactor, false, true, partitioned);
    }

    @NotNull
    public String getTableName() {
        return tableName;
    }

    @NotNull
    public List<String> getColumnNames() {
        return columnNames;
    }

    @NotNull
    public List<String> getIncludedColumnNames() {
        return includedColumnNames;
    }

    public boolean isUnique() {
        return unique;
    }

    @NotNull
    public IndexType getType() {
        return type;
    }

    public boolean isFiltered() {
        return !filteringCondition.isEmpty();
    }

    /**
     * The filter in a form where the database's rewriting of it does not matter: lower case, no
     * whitespace, parentheses, brackets or PostgreSQL casts, "= ANY (ARRAY[...])" as "IN". Thus
     * "documentId IS NOT NULL" matches PostgreSQL's "(documentid IS NOT NULL)" and MS SQL's
     * "([documentId] IS NOT NULL)".
     */
    @NotNull
    public String getFilteringConditionForEquals() {
        return filteringConditionForEquals;
    }

    boolean isPartitioned() {
        return partitioned;
    }

    /**
     * Whether the index has the column among its key or included columns or in its filter.
     */
    public boolean isDependentOnColumn(@NotNull String columnName) {
        // In the filter only whole words match: "id" is not found in "documentId", as letters,
        // digits, '_' and '$' may not adjoin it.
        return Stream.concat(columnNames.stream(), includedColumnNames.stream()).anyMatch(columnName::equalsIgnoreCase)
                || Pattern.compile("(?<![\\w$])" + Pattern.quote(columnName) + "(?![\\w$])",
                        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.UNICODE_CHARACTER_CLASS)
                        .matcher(filteringCondition).find();
    }

    /**
     * CREATE INDEX for the dialect's database (PostgreSQL when it is a PostgreSQL dialect, else MS
     * SQL); on PostgreSQL a clustered index is also marked with ALTER TABLE ... CLUSTER ON, which
     * does not rewrite the table. With {@code withComment} each statement starts with the comment
     * as an SQL comment line.
     */
    @NotNull
    public List<DdlInfo> getSqlCreateString(@NotNull String comment,
                                            boolean withComment,
                                            @Nullable Dialect dialect,
                                            @NotNull String indexName) {
        // A null dialect counts as not PostgreSQL, giving MS SQL syntax.
        boolean isPostgres = dialect instanceof PostgreSQL81Dialect;
        StringBuilder sql = new StringBuilder("CREATE ");
        if (unique) {
            sql.append("UNIQUE ");
        }
        // PostgreSQL has no CLUSTERED keyword; clustering is set by the statement added below.
        if (!isPostgres) {
            sql.append(type.isClustered() ? "CLUSTERED " : "NONCLUSTERED ");
        }
        sql.append("INDEX ").append(quote(indexName, isPostgres))
                .append(" ON ").append(quote(tableName, isPostgres))
                .append(" (").append(quote(columnNames, isPostgres)).append(")");
        if (!includedColumnNames.isEmpty()) {
            sql.append(" INCLUDE (").append(quote(includedColumnNames, isPostgres)).append(")");
        }
        // Zero or less, e.g. UNKNOWN's -1, writes no fill factor, so the database's default
        // applies.
        String with = fillFactor > 0 ? String.format(" WITH (FILLFACTOR = %d)", fillFactor) : "";
        // The condition is written as given, without quoting its names.
        String where = isFiltered() ? " WHERE " + filteringCondition : "";
        // PostgreSQL takes storage parameters before the predicate, MS SQL index options after it.
        sql.append(isPostgres ? with + where : where + with);

        List<DdlInfo> result = new ArrayList<>();
        result.add(ddl(comment, withComment, sql.toString()));
        if (isPostgres && type.isClustered()) {
            result.add(ddl(comment, withComment, String.format("ALTER TABLE %s CLUSTER ON %s",
                    quote(tableName, true), quote(indexName, true))));
        }
        return result;
    }

    /**
     * DROP INDEX name (PostgreSQL) or DROP INDEX name ON table (MS SQL).
     */
    @NotNull
    public List<DdlInfo> getSqlDropStringOnly(@NotNull String comment,
                                              boolean withComment,
                                              boolean isPostgres,
                                              @NotNull String indexName) {
        String sql = isPostgres
                ? String.format("DROP INDEX %s", quote(indexName, true))
                : String.format("DROP INDEX %s ON %s", quote(indexName, false), quote(tableName, false));
        return Collections.singletonList(ddl(comment, withComment, sql));
    }

    @NotNull
    private static DdlInfo ddl(@NotNull String comment, boolean withComment, @NotNull String sql) {
        // Line breaks in the comment become spaces so it stays one SQL comment line: "a\nb" gives
        // "-- a b".
        return new DdlInfo(withComment ? "-- " + comment.replaceAll("[\\r\\n]+", " ") + "\n" + sql : sql);
    }

    @NotNull
    private String quote(@NotNull List<String> identifiers, boolean isPostgres) {
        return identifiers.stream().map(identifier -> quote(identifier, isPostgres)).collect(Collectors.joining(", "));
    }

    /**
     * Quotes an identifier so that reserved words (e.g. a column "order") work. A declared name is
     * folded on PostgreSQL the way PostgreSQL folds unquoted names (ASCII letters to lower case).
     */
    @NotNull
    private String quote(@NotNull String identifier, boolean isPostgres) {
        if (!isPostgres) {
            // A ']' inside the name is doubled: "a]b" gives "[a]]b]".
            return "[" + identifier.replace("]", "]]") + "]";
        }
        String name = identifier;
        // Declared names are folded as PostgreSQL folds unquoted names. Only ASCII A-Z change, so
        // "Store" gives "store" and other letters stay as written.
        if (!fromCatalogue) {
            StringBuilder folded = new StringBuilder(identifier.length());
            for (char c : identifier.toCharArray()) {
                folded.append(c >= 'A' && c <= 'Z' ? (char) (c + ('a' - 'A')) : c);
            }
            name = folded.toString();
        }
        // A '"' inside the name is doubled.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    @NotNull
    private static String normalizeFilter(@NotNull String filter) {
        // Lower-cased first, as the cast pattern is lower-case; casts are removed before the
        // noise. E.g. "(documentid = ANY (ARRAY['a'::text, 'b'::text]))" gives
        // "documentidin'a','b'", as does "documentId IN ('a','b')". Spaces inside string literals
        // are removed too.
        String result = POSTGRES_CAST.matcher(filter.toLowerCase(Locale.ROOT)).replaceAll("");
        result = FILTER_NOISE.matcher(result).replaceAll("");
        // After the noise is gone, "= ANY (ARRAY[" has become "=anyarray", and "<> ALL (ARRAY["
        // has become "<>allarray".
        return result.replace("=anyarray", "in").replace("<>allarray", "notin");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IndexDescription)) {
            return false;
        }
        IndexDescription that = (IndexDescription) o;
        // Fill factors count only when both sides say they matter.
        return unique == that.unique
                && type == that.type
                && tableNameForEquals.equals(that.tableNameForEquals)
                && columnNamesForEquals.equals(that.columnNamesForEquals)
                && includedColumnNamesForEquals.equals(that.includedColumnNamesForEquals)
                && filteringConditionForEquals.equals(that.filteringConditionForEquals)
                && (!fillFactorMatters || !that.fillFactorMatters || fillFactor == that.fillFactor);
    }

    @Override
    public int hashCode() {
        // The fill factor is left out because equals may ignore it; equal descriptions must hash
        // alike.
        return Objects.hash(tableNameForEquals, columnNamesForEquals, includedColumnNamesForEquals, unique,
                filteringConditionForEquals, type);
    }

    /**
     * E.g. "UNIQUE INDEX ON Store (code) INCLUDE (name) WHERE deleted = 0 WITH FILLFACTOR = 90".
     */
    @Override
    public String toString() {
        // Names are shown unquoted, as stored.
        StringBuilder result = new StringBuilder();
        if (unique) {
            result.append("UNIQUE ");
        }
        if (type.isClustered()) {
            result.append("CLUSTERED ");
        }
        result.append("INDEX ON ").append(tableName).append(" (").append(String.join(", ", columnNames)).append(")");
        if (!includedColumnNames.isEmpty()) {
            result.append(" INCLUDE (").append(String.join(", ", includedColumnNames)).append(")");
        }
        if (isFiltered()) {
            result.append(" WHERE ").append(filteringCondition);
        }
        if (fillFactor > 0) {
            result.append(" WITH FILLFACTOR = ").append(fillFactor);
        }
        return result.toString();
    }
}
