/*
 * Prepares a table for an accelerated upgrade script and puts it back afterwards.
 * setMaxFillFactorForPostgres lowers a PostgreSQL table's FILLFACTOR and rewrites the table.
 * optimizeIndexes compares the indexes declared by the script's AcceleratedUpgrade annotation,
 * plus generated single-column defaults, with the indexes on the table. It creates the missing
 * ones, drops those no declaration needs, and returns both sets as AffectedIndexes. restoreIndexes
 * takes that record and reverses it against the live schema. Both index paths end in
 * dropOrCreateIndexesImpl, which runs the DDL statements one by one, and the class keeps no state
 * beyond its logger.
 */
package resto.db.upgrade.helpers;

import com.google.common.base.Function;

import java.lang.annotation.Annotation;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.dialect.Dialect;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.TableIndex;
import resto.db.upgrade.DdlInfo;
import resto.db.upgrade.FillFactorGroup;
import resto.db.upgrade.IndexDescription;
import resto.db.upgrade.IndexType;
import resto.db.upgrade.IndexesHelper;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.properties.ColumnsUpdaterAlgorithm;
import resto.db.upgrade.properties.RestoUpgradeProperties;
import resto.db.upgrade.properties.UpgradeOptions;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.ReflectionUtil;

/**
 * Static utility holder; the private constructor keeps it from being instantiated.
 */
public class AcceleratedUpgradesHelper {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Prepended to every declared index name and returned as the name of generated default
     * indexes, so declared and generated names share one prefix.
     */
    private static final String TEMP_INDEXES_NAME_PREFIX = "";

    private AcceleratedUpgradesHelper() {
    }

    /**
     * Lowers the table's FILLFACTOR to maxFillFactor when needed, then rewrites the table so
     * existing pages follow the new setting; PostgreSQL only.
     */
    public static void setMaxFillFactorForPostgres(@NotNull  Connection connection,
                                             @NotNull  String tableName,
                                                       int maxFillFactor) throws SQLException {
        if (!DBUtil.isPostgreSQL(connection)) {
            throw RestoException.format("Method %s is not implemented for MS SQL", ReflectionUtil.getCallerClassAndMethodName());
        }

        // The check uses the index listing that includes constraint indexes; partitioned tables
        // are only logged and skipped, never altered.
        if (IndexesHelper.isPartitionedPostgresTable(IndexesHelper.getExistingTableIndices(connection, tableName, true))) {
            LOG.info.format("FILLFACTOR changing is not supported for partitioned tables. Table: %s", tableName);
            return;
        }

        int currentFillFactor = IndexesHelper.getFillFactor(connection, tableName);
        // Because && binds tighter than ||, this reads as (unknown and max below 100) or (current
        // above max). Examples: UNKNOWN with max 90 changes it; 100 with max 90 changes it; 80
        // with max 90 leaves it; UNKNOWN with max 100 leaves it.
        if ((currentFillFactor == FillFactorGroup.UNKNOWN.getValue()) && (maxFillFactor < 100) || (currentFillFactor > maxFillFactor)) {
            LOG.info.format(
                    "Changing FILLFACTOR for table %s. Current FILLFACTOR: %s, new FILLFACTOR: %s",
                    tableName,
                    currentFillFactor == FillFactorGroup.UNKNOWN.getValue() ? "undefined" : currentFillFactor,
                    maxFillFactor
            );
            setFillfactor(connection, tableName, maxFillFactor);
            // The ALTER is committed before the rewrite, so a later failure cannot roll it back;
            // the catch block below resets the value explicitly instead.
            DBUtil.commit(connection);

            boolean oldAutoCommit = connection.getAutoCommit();
            // PostgreSQL refuses to run VACUUM inside a transaction block, so autocommit is
            // switched on just for this statement.
            connection.setAutoCommit(true);
            try {
                DBUtil.execute(connection, getVacuumFullSql(tableName));
            } catch (Exception e) {
                try {
                    // Compensates for the committed ALTER by writing back the previous FILLFACTOR,
                    // or the DEFAULT group value when the previous one was unknown.
                    setFillfactor(
                            connection,
                            tableName,
                            currentFillFactor == FillFactorGroup.UNKNOWN.getValue() ? FillFactorGroup.DEFAULT.getValue() : currentFillFactor
                    );
                } catch (Exception ex) {
                    // Reached only when the reset also fails; the reset error rides along as
                    // suppressed and the log asks for a manual vacuum, since the new FILLFACTOR
                    // stays in place.
                    e.addSuppressed(ex);
                    LOG.error.format("FILLFACTOR changed, but '%s' is not performed. Execute '%s' manually", getVacuumFullSql(tableName), getVacuumFullSql(tableName));
                }
                // The original vacuum failure is always rethrown, whether or not the reset worked.
                throw e;
            } finally {
                // Restores the caller's autocommit mode on both the success and the failure path.
                connection.setAutoCommit(oldAutoCommit);
            }

            LOG.info("FILLFACTOR is changed successfully");
        }
    }

    /**
     * Builds the statement by plain formatting, so tableName must already be a valid SQL
     * identifier.
     */
    private static void setFillfactor(@NotNull Connection connection, @NotNull String tableName, int fillfactor) {
        DBUtil.execute(connection, String.format("ALTER TABLE %s SET (FILLFACTOR = %d);", tableName, fillfactor));
    }

    @NotNull
    private static String getVacuumFullSql(@NotNull String tableName) {
        return String.format("VACUUM FULL ANALYZE %s;", tableName);
    }

    /**
     * Matches declared indexes against existing ones, creates the unmatched declared ones, and may
     * drop existing ones that serve no declaration. The returned record lets restoreIndexes undo
     * both steps.
     */
    @NotNull
    public static AffectedIndexes optimizeIndexes(@NotNull Connection connection,
                                                  @NotNull AcceleratedUpgrade annotation,
                                                  @NotNull String scriptId,
                                                  @NotNull UpgradeOptions options) {


        if (IndexesHelper.isPartitionedPostgresTable(IndexesHelper.getExistingTableIndices(connection, annotation.table(), true))) {
            LOG.info.format("Index optimization is not supported for partitioned tables. Table: %s", annotation.table());
            return AffectedIndexes.empty();
        }

        // Lists indexes without constraint-backed ones; only these are drop candidates below.
        Map<IndexDescription, String> existingIndexes = IndexesHelper.getExistingTableIndices(connection, annotation.table(), false);
        if (LOG.isTraceEnabled()) {
            LOG.trace.format("Existing indexes on table %s:%s%s", annotation.table(), existingIndexes.isEmpty() ? "" : "\n",
                    IndexesHelper.indexesMapToString(existingIndexes));
        }
        // Holds declared indexes after filtering, mapped to the names they would be created with.
        Map<IndexDescription, String> declaredIndexes = getDeclaredIndexes(connection, annotation, options);
        if (LOG.isTraceEnabled()) {
            LOG.trace.format("Indexes declared for table by upgrade script %s:%s%s", scriptId, declaredIndexes.isEmpty() ? "" : "\n",
                    IndexesHelper.indexesMapToString(declaredIndexes));
        }

        Map<IndexDescription, String> indexesToBeCreated = new HashMap<>();
        Set<IndexDescription> requiredExistingIndexes = new HashSet<>();
        Map<IndexDescription, String> indexesToBeRemoved = new HashMap<>();

        // A constraint's index (e.g. the primary key's) serves a declared index too, though it is never dropped.
        Set<IndexDescription> servingIndexes = IndexesHelper.getExistingTableIndices(connection, annotation.table(), true).keySet();
        // Each declaration either goes into the create set or marks its best matching serving
        // index as required. Two declarations may share one existing index.
        declaredIndexes.forEach((declaredIndex, declaredName) -> {
            IndexDescription existingIndex = findAppropriateExistingIndex(declaredIndex, servingIndexes, options.isDropClusteredIndexes());
            if (existingIndex == null) {
                indexesToBeCreated.put(declaredIndex, declaredName);
            } else {
                requiredExistingIndexes.add(existingIndex);
            }
        });

        // Drops happen only for scripts that write to the table (not read-only, or a columns
        // updater) and only when an option allows dropping.
        if ((!annotation.readOnly() || annotation.columnsUpdater()) && (options.isDropIndexes() || options.isDropClusteredIndexes())) {
            existingIndexes.forEach((existingIndex, existingName) -> {
                // Clustered indexes are dropped only under isDropClusteredIndexes; otherwise they
                // stay even when nothing requires them.
                if (!requiredExistingIndexes.contains(existingIndex) && (options.isDropClusteredIndexes() || !existingIndex.getType().isClustered())) {
                    indexesToBeRemoved.put(existingIndex, existingName);
                }
            });
        }

        String comment = String.format("creating index declared by upgrade script %s", scriptId);
        // Creation runs before dropping, so the table is never left with neither the old nor the
        // new index.
        createIndexes(connection, indexesToBeCreated, comment);
        comment = String.format("dropping redundant index triggered by upgrade script %s", scriptId);
        dropIndexes(connection, indexesToBeRemoved, comment);

        // Note the argument order: removed indexes first, created second.
        return new AffectedIndexes(indexesToBeRemoved, indexesToBeCreated);
    }

    /**
     * Undoes optimizeIndexes against the schema as it is now: temporary indexes still present are
     * dropped, and removed indexes not yet back are recreated.
     */
    public static void restoreIndexes(@NotNull Connection connection,
                                      @NotNull AffectedIndexes affectedIndexes,
                                      @NotNull String scriptId) {
        // Reads one snapshot of indexes for all tables, keyed by table name, and both filters
        // below reuse it.
        Map<String, Map<IndexDescription, String>> allExistingIndexes = IndexesHelper.getExistingTableIndices(connection);


        Map<IndexDescription, String> indexesToBeCreated = affectedIndexes.getRemovedIndexes().entrySet().stream()
                .filter(entry -> {
                    IndexDescription removedIndex = entry.getKey();
                    for(Map.Entry<String, Map<IndexDescription, String>> existingIndexes : allExistingIndexes.entrySet()) {
                        String tableName = existingIndexes.getKey();
                        // Table names are matched case-insensitively. The first matching table
                        // decides, and the loop returns at once.
                        if (tableName.equalsIgnoreCase(removedIndex.getTableName())){
                            // A removed index is recreated only if an equal description is not
                            // already on the table.
                            return existingIndexes.getValue().get(removedIndex) == null;
                        }
                    }
                    // If the table is absent from the snapshot, the index is still queued for
                    // recreation; createIndexes later skips it if its columns are gone.
                    return true;
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        Map<IndexDescription, String> indexesToBeRemoved = affectedIndexes.getCreatedIndexes().entrySet().stream()
                .filter(entry -> {
                    IndexDescription createdIndex = entry.getKey();
                    for(Map.Entry<String, Map<IndexDescription, String>> existingIndexes : allExistingIndexes.entrySet()) {
                        String tableName = existingIndexes.getKey();
                        if (tableName.equalsIgnoreCase(createdIndex.getTableName())){
                            // A temporary index is dropped only while it still exists.
                            return existingIndexes.getValue().get(createdIndex) != null;
                        }
                    }
                    // With no matching table there is nothing to drop, so the entry is filtered
                    // out.
                    return false;
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        String comment = String.format("dropping temp index created by upgrade script %s", scriptId);
        // Temporary indexes are dropped before the originals are rebuilt, the reverse of the order
        // in optimizeIndexes.
        dropIndexes(connection, indexesToBeRemoved, comment);
        comment = String.format("restoring index removed by upgrade script %s", scriptId);
        createIndexes(connection, indexesToBeCreated, comment);
    }

    /**
     * Turns the annotation's indexes plus the generated defaults into descriptions keyed for
     * matching. Declarations with unknown columns, or filtered ones the database cannot support,
     * are logged and left out.
     */
    @NotNull
    private static Map<IndexDescription, String> getDeclaredIndexes(@NotNull Connection connection,
                                                                    @NotNull AcceleratedUpgrade annotation,
                                                                    @NotNull UpgradeOptions options) {
        boolean filteredIndexesAreSupported = DBUtil.supportsFilteredIndexes(connection);

        // Passed as false to every declared description, as is the DEFAULT fill-factor group.
        boolean fillFactorMatters = false;

        Map<IndexDescription, String> declaredIndexes = new HashMap<>();
        List<TableIndex> tableIndexes = new ArrayList<>(Arrays.asList(annotation.indexes()));
        tableIndexes.addAll(createDefaultTableIndexAnnotations(annotation, options));

        for (TableIndex tableIndex : tableIndexes) {
            // HashMap keys are descriptions, so two declarations that describe the same index
            // collapse into one entry, and the later name wins.
            IndexDescription indexDescription = IndexDescription.createDeclared(annotation.table(), tableIndex,
                    filteredIndexesAreSupported, DBUtil.isPostgreSQL(connection), FillFactorGroup.DEFAULT.getValue(), fillFactorMatters);
            String indexName = TEMP_INDEXES_NAME_PREFIX + IndexesHelper.getDeclaredIndexName(tableIndex, annotation.table());
            declaredIndexes.put(indexDescription, indexName);
        }

        // Skipped entries are collected and removed after the loop, because removing from keySet
        // while iterating it would throw ConcurrentModificationException.
        Set<IndexDescription> skippedIndexes = new HashSet<>();
        for (IndexDescription index : declaredIndexes.keySet()) {
            if (IndexType.CLUSTERED != index.getType()) {
                // The column check comes first, so an index that is both filtered and has unknown
                // columns is reported for its columns.
                List<String> unknownColumns = getUnknownColumnsInIndex(index, connection);
                if (!unknownColumns.isEmpty()) {
                    LOG.warn.format(
                            "Unknown columns found in index declaration. Index declaration is ignored. Index: %s, unknown columns: %s",
                            index,
                            unknownColumns
                    );
                    skippedIndexes.add(index);
                }
                else if (index.isFiltered() && !filteredIndexesAreSupported) {
                    LOG.warn.format("Filter indexes are not supported. Declaration of filtered index is ignored. Index: %s", index);
                    skippedIndexes.add(index);
                }
            } else {
                // A clustered declaration is an error for the whole script, not a skipped entry.
                throw RestoException.format("Clustered indexes are not permitted in upgrade scripts' index declarations. Index: %s", index);
            }
        }
        skippedIndexes.forEach(declaredIndexes::remove);

        return declaredIndexes;
    }

    /**
     * Returns the key and included columns of the index that DBUtil.columnExists does not find on
     * its table, keeping their order; each column costs one lookup.
     */
    @NotNull
    private static List<String> getUnknownColumnsInIndex(@NotNull IndexDescription index, @NotNull Connection connection) {
        List<String> columns = new ArrayList<>(index.getColumnNames());
        columns.addAll(index.getIncludedColumnNames());
        return columns.stream().filter(column -> !DBUtil.columnExists(connection, index.getTableName(), column)).collect(Collectors.toList());
    }

    /**
     * Builds synthetic single-column TableIndex declarations for the id and date columns when the
     * options call for them.
     */
    @NotNull
    private static List<TableIndex> createDefaultTableIndexAnnotations(@NotNull AcceleratedUpgrade annotation, @NotNull UpgradeOptions options) {
        List<TableIndex> result = new ArrayList<>();
        List<String> columnNames = new ArrayList<>();
        if (!annotation.idColumn().isEmpty()) {
            // The id column gets an index only under the FILL_COLUMNS_ROWS_PER_PAGE algorithm.
            if (options.getColumnsUpdaterAlgorithm() == ColumnsUpdaterAlgorithm.FILL_COLUMNS_ROWS_PER_PAGE) {
                columnNames.add(annotation.idColumn());
            }
        }

        if (!annotation.dateColumn().isEmpty()) {
            // The date column gets an index only when the options say it is required.
            if (options.isDateColumnRequired()) {
                columnNames.add(annotation.dateColumn());
            }
        }

        // A column is skipped if any declared index already starts with it, compared
        // case-insensitively. For example, idColumn "id" and a declared index on ("ID", "date")
        // produce no default.
        columnNames
                .stream()
                // if index for column not yet declared
                .filter(columnName -> Arrays.stream(annotation.indexes())
                        .noneMatch(index ->
                        index.columnNames().length > 0 && index.columnNames()[0].equalsIgnoreCase(columnName)))
                .forEach(
                        columnName -> result.add(new TableIndex() {
                            // Anonymous annotation instance describing an ascending, non-unique,
                            // non-clustered, unfiltered index with no included columns.
                            @Override
                            public Class<? extends Annotation> annotationType() {
                                return TableIndex.class;
                            }

                            @Override
                            public String name() {
                                return TEMP_INDEXES_NAME_PREFIX;
                            }

                            @Override
                            public String[] columnNames() {
                                return new String[]{columnName};
                            }

                            @Override
                            public String[] postgresColumnNames() {
                                return new String[0];
                            }

                            @Override
                            public String[] includedColumnNames() {
                                return new String[0];
                            }

                            @Override
                            public boolean clustered() {
                                return false;
                            }

                            @Override
                            public String filteringCondition() {
                                return "";
                            }

                            @Override
                            public String postgresFilteringCondition() {
                                return "";
                            }

                            @Override
                            public Class<? extends Function<String, String>> filteringConditionProvider() {
                                // Returned as the filtering condition provider; the filtering
                                // conditions it would apply to are empty here.
                                return UseStringCondition.class;
                            }

                            @Override
                            public boolean filteringIsOptional() {
                                return false;
                            }

                            @Override
                            public boolean unique() {
                                return false;
                            }

                            @Override
                            public FillFactorGroup fillFactor() {
                                // UNKNOWN leaves the fill factor unspecified for the generated
                                // index.
                                return FillFactorGroup.UNKNOWN;
                            }
                        })
                );


        return result;
    }

    /**
     * Returns the existing index that can serve the declaration, or null when none can.
     */
    @Nullable
    private static IndexDescription findAppropriateExistingIndex(@NotNull IndexDescription declared,
                                                        @NotNull Set<IndexDescription> existingIndexes,
                                                        boolean dropClusterIndexes) {
        // Among matches, ties are broken by total key plus included column count, descending, so
        // the widest covering index wins. For declared (a), existing (a,b) beats (a). When
        // dropClusterIndexes is true, clustered and non-clustered rank equally.
        return existingIndexes.stream()
        						.sorted(Comparator
        						.comparing(
        								IndexDescription::getType,
        								(type1, type2) -> dropClusterIndexes ?
        										0 :
        											type1.isClustered() ? 0 - 1 : type2.isClustered() ? 1 : 0) // clustered index should be processed first
        						.thenComparing(index -> index.getColumnNames().size() + index.getIncludedColumnNames().size(), Comparator.reverseOrder()))
                .filter(existing ->
                        // columns in existing index must match declared columns (by order)
                        // existing index can contain more colums then declared (not in the beginning obviously ;))
                        // it will be 'covering' index for current declared (very rarely we will have two or more 'covering' indexes on one table with different colums order)
                        // the exception is included columns - there order doesn't matter
                            existing.getColumnNames().size() >= declared.getColumnNames().size()
                            && CollectionsUtil.equals(
                                    existing.getColumnNames().subList(0, declared.getColumnNames().size()),
                                    declared.getColumnNames(),
                                    String::compareToIgnoreCase)
                            && CollectionsUtil.containsAll(
                                    existing.getIncludedColumnNames(),
                                    declared.getIncludedColumnNames(),
                                    String::compareToIgnoreCase
                            )
                            && (existing.isFiltered() == declared.isFiltered())
                            && (!existing.isFiltered() || Objects.equals(
                                                StringUtils.trimToEmpty(existing.getFilteringConditionForEquals()),
                                                StringUtils.trimToEmpty(declared.getFilteringConditionForEquals())))
                )
                .findFirst()
                .orElse(null);
    }

    /**
     * No-op on an empty map; otherwise each entry yields its own drop DDL, using its stored name
     * and the PostgreSQL flag.
     */
    private static void dropIndexes(@NotNull Connection connection,
                                    @NotNull Map<IndexDescription, String> indexesToBeRemoved,
                                    @NotNull String comment) {
        if (indexesToBeRemoved.isEmpty()) {
            return;
        }

        LOG.info("Dropping indexes...");
        dropOrCreateIndexesImpl(
                connection,
                indexesToBeRemoved,
                entry -> entry.getKey().getSqlDropStringOnly(comment, true, DBUtil.isPostgreSQL(connection), entry.getValue())
        );
    }

    /**
     * Recreates only indexes whose columns all exist now. The others are listed in one warning
     * with their missing columns instead of failing the batch.
     */
    private static void createIndexes(@NotNull Connection connection,
                                      @NotNull Map<IndexDescription, String> indexesToBeCreated,
                                      @NotNull String comment) {
        if (indexesToBeCreated.isEmpty()) {
            return;
        }

        LOG.info("Creating indexes...");
        Map<IndexDescription, String> indexesWhichCannotBeRestored = new HashMap<>();
        Map<IndexDescription, String> indexesWhichCanBeRestored = new HashMap<>();
        Map<IndexDescription, List<String>> unknownColumnsByIndexDescription = new HashMap<>();
        for (Map.Entry<IndexDescription, String> indexEntry : indexesToBeCreated.entrySet()) {
            List<String> unknownColumns = getUnknownColumnsInIndex(indexEntry.getKey(), connection);
            if (unknownColumns.isEmpty()) {
                indexesWhichCanBeRestored.put(indexEntry.getKey(), indexEntry.getValue());
            } else {
                indexesWhichCannotBeRestored.put(indexEntry.getKey(), indexEntry.getValue());
                unknownColumnsByIndexDescription.put(indexEntry.getKey(), unknownColumns);
            }
        }

        // The dialect comes from the upgrade properties registered in the service locator and is
        // used for all create statements.
        final Dialect dialect = RestoServiceLocator.get(RestoUpgradeProperties.class).getDbVendorDialect();
        dropOrCreateIndexesImpl(
                connection,
                indexesWhichCanBeRestored,
                entry -> entry.getKey().getSqlCreateString(comment, true, dialect, entry.getValue())
        );

        if (!indexesWhichCannotBeRestored.isEmpty()) {
            LOG.warn.format(
                    "The following indexes cannot be restored due to absence of some columns: %n%s",
                    indexesWhichCannotBeRestored.entrySet().stream()
                            .map(entry ->
                                    String.format("Index: %s %s%nUnknown columns: %s",
                                            entry.getValue(),
                                            entry.getKey(),
                                            unknownColumnsByIndexDescription.get(entry.getKey()))
                            )
                            .collect(Collectors.joining("\n")));
        }
    }

    /**
     * Builds every DDL statement first, then executes them in sequence. Map iteration order
     * decides the order across indexes, while each index keeps its statements together.
     */
    private static void dropOrCreateIndexesImpl(
            @NotNull Connection connection,
            @NotNull Map<IndexDescription, String> indexes,
            @NotNull java.util.function.Function<Map.Entry<IndexDescription, String>, List<DdlInfo>> ddlInfoProvider) {

        List<DdlInfo> ddlInfos = indexes.entrySet().stream()
                .flatMap(entry -> ddlInfoProvider.apply(entry).stream())
                .collect(Collectors.toList());

        for (int i = 0; i < ddlInfos.size(); i++) {
            // The progress label is zero-padded to three digits, for example "(002/015)".
            DBUtil.execute(connection, ddlInfos.get(i).getDdl(), String.format("Executing schema change statement (%03d/%03d): ", i + 1, ddlInfos.size()));
        }
    }
}
