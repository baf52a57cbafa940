/*
 * Base for processors that fill a set of columns in one table during a database upgrade, taking
 * the script, annotation, columns, where clause and partial flag from a ColumnsUpdater. update
 * checks that the table exists and records the options in the script context. It then tunes the
 * table (PostgreSQL fill factor, index optimization), lets the subclass fill the data in doUpdate,
 * and afterwards applies each column's final nullability. Subclasses supply the SQL and doUpdate,
 * using the helpers for column names and bind arguments. Each batch is committed unless the
 * options ask for a single transaction.
 */
package resto.db.upgrade.updaters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.DBUtil;
import resto.db.splitters.CommittingBatchPropertyProvider;
import resto.db.upgrade.helpers.AcceleratedUpgradesHelper;
import resto.db.upgrade.helpers.AffectedIndexes;
import resto.db.upgrade.properties.UpgradeOptions;
import resto.utils.log4j.RestoLogger;

public abstract class AbstractTableProcessor extends UpgradeInformationHolder implements CommittingBatchPropertyProvider {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    protected final UpgradeOptions options;

    AbstractTableProcessor(@NotNull ColumnsUpdater columnsUpdater, @NotNull UpgradeOptions options) {
        super(
            columnsUpdater.upgradeScript,
            columnsUpdater.annotation,
            columnsUpdater.columnsToFill,
            columnsUpdater.whereDescription,
            columnsUpdater.partialUpgrade
        );
        this.options = options;
    }

    void update() throws Exception {
        String tableName = annotation.table();

        if (!DBUtil.tableExists(connection, tableName)) {
            throw RestoException.format("Table does not exist. Can not fill columns. Table: %s, columns: %s", tableName,
                                        getColumnNames());
        }

        // Stores this processor's options in the shared script context under the table name.
        upgradeScript.getContext().getOptions().put(tableName, Collections.singletonMap(this, options));

        LOG.info.format("Updating table %s with %s...", tableName, options);

        if (DBUtil.isPostgreSQL(connection)) {
            AcceleratedUpgradesHelper.setMaxFillFactorForPostgres(connection, tableName, options.getMaxFillFactor());
        }

        AffectedIndexes affectedIndexes = AcceleratedUpgradesHelper.optimizeIndexes(connection, annotation,
                                                                                    upgradeScript.getId(), options);
        // Index changes are recorded in the script context so that they are kept beyond this call.
        upgradeScript.getContext().getAffectedIndexes().add(affectedIndexes);

        // With single-transaction options no commit happens here, so the index changes share a
        // transaction with the fill.
        if (!affectedIndexes.isEmpty() && shouldCommitEachBatch(tableName)) {
            // Коммитим транзакцию в случае появления временных индексов.
            DBUtil.commit(connection);
        }

        doUpdate();

        // Nullability is applied only after the data is filled, because new columns are created
        // nullable. For example, a column that did not exist (wasNullable true) with
        // nullable=false is altered to NOT NULL here. checkExistenceAndNullability must already
        // have run for every column, or wasNullable() returns null and equals fails.
        columnsToFill.stream()
                .filter(description -> description.isNullable() != null && description.getType() != null)
                .filter(description -> !description.wasNullable().equals(description.isNullable()))
                .forEach(description -> {
                    DBUtil.createOrAlterColumn(connection, tableName, description.getName(), description.getType(),
                                               description.isNullable());
                });
    }

    /**
     * Creates the columns that did not exist before, or every column when fallbackToTempTable is
     * set. Creating them nullable lets existing rows stay valid until doUpdate fills values. A
     * column whose type or nullability is unknown stops the upgrade with an exception.
     */
    protected void createColumns(@NotNull String tableName, boolean fallbackToTempTable) {
        for (ColumnDescription columnDescription : columnsToFill) {
            if (fallbackToTempTable || !columnDescription.wasExistedBefore()) {
                if (columnDescription.getType() != null && columnDescription.isNullable() != null) {
                    DBUtil.createOrAlterColumn(connection, tableName, columnDescription.getName(),
                                               columnDescription.getType(),
                                               /* Всегда создаем nullable=true на этапе создания колонки. */
                                               true);
                } else {
                    throw RestoException.format(
                        "Cannot create column since column type does not provided. Table %s, column: %s",
                        tableName, columnDescription.getName()
                    );
                }
            }
        }
    }

    @NotNull
    protected abstract String getSqlQuery();

    /**
     * Logs the table, the target columns and the subclass's SQL before it runs.
     */
    protected void logSqlQuery() {
        LOG.info.format("The following SQL-query will be executed to fill %s table's columns %s:%n%s",
                annotation.table(), getColumnNames(), getSqlQuery());
    }

    protected abstract void doUpdate();

    @NotNull
    protected List<String> getColumnNames() {
        return columnsToFill.stream()
                .map(ColumnDescription::getName)
                .collect(Collectors.toList());
    }

    /**
     * Flattens each column's bind arguments in columnsToFill order, so columns with args [1] and
     * [2, 3] give [1, 2, 3].
     */
    @NotNull
    protected List<Object> getArgsForColumns() {
        return columnsToFill.stream()
                .flatMap(m -> Arrays.stream(m.getArgs()))
                .collect(Collectors.toList());
    }

    /**
     * Returns an empty modifiable list when there is no where clause.
     */
    @NotNull
    protected List<Object> getArgsForWhereClause() {
        return (whereDescription != null) ? Arrays.asList(whereDescription.getArgs()) : new ArrayList<>();
    }

    @Override
    public boolean shouldCommitEachBatch(@NotNull String tableName) {
        return !options.isSingleTransaction();
    }
}
