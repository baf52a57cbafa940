/*
 * Builds, through a chain of step classes, a description of columns to create and fill in one
 * table, then chooses upgrade options and hands the collected state to a table processor.
 * updateTable finds the matching @AcceleratedUpgrade annotation on the upgrade script. Then
 * column, makeNullable/makeNotNull, setType and fillWith each edit the last entry of
 * columnsToFill, a where variant stores the row filter, and Runner.run picks the algorithm and
 * builds the processor by reflection. Each step class exposes only the calls allowed next, so a
 * column needs a name, then either nullability plus type or a fill value straight away, before
 * another column or a filter can follow. All steps share the fields inherited from
 * UpgradeInformationHolder, so one instance describes one table.
 */
package resto.db.upgrade.updaters;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NotNull;
import org.springframework.util.StringUtils;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.properties.ColumnsUpdaterAlgorithm;
import resto.db.upgrade.properties.RestoUpgradeProperties;
import resto.db.upgrade.properties.UpgradeOptions;
import resto.utils.log4j.RestoLogger;

/**
 * Это вспомогательный класс для создания и заполнения столбцов в таблице новыми значениями.
 * <p>
 * Пример использования:
 * <pre>
 *   new ColumnsUpdater(this)
 *      .updateTable("r_Дисконтные программы клиентов")
 *      .column("Тип создания дисконтной программы").makeNotNull().setType("int").fillWith("0")
 *      .column("Идентификатор создателя дисконтной программы").makeNullable().setType("uniqueidentifier").fillWith("null")
 *      .where("Идентификатор создателя дисконтной программы IS NULL")
 *      .run();
 * </pre>
 *
 * @see UpgradeScript
 * @see UpgradeInformationHolder
 */
public class ColumnsUpdater extends UpgradeInformationHolder {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * The column list starts empty and mutable. The annotation is assigned only in updateTable,
     * and both columnImpl and run read it, so updateTable must be the first call.
     */
    public ColumnsUpdater(@NotNull UpgradeScript upgradeScript) {
        super(upgradeScript, null, new ArrayList<>(), null, false);
    }

    public ApiNavigatorStepOne updateTable(@NotNull String tableName) {
        // Only annotations whose table matches case-insensitively and whose columnsUpdater flag is
        // set count, and the first such one wins. With none, the script fails with a
        // RestoException naming the script id and the table.
        annotation = Arrays.stream(upgradeScript.getClass().getAnnotationsByType(AcceleratedUpgrade.class))
                .filter(annotation -> tableName.equalsIgnoreCase(annotation.table()))
                .filter(AcceleratedUpgrade::columnsUpdater)
                .findFirst()
                .orElseThrow(() -> RestoException.format("Upgrade script uses %s, but @%s annotation is not provided for updated table. Script id: %s, table: %s",
                        ColumnsUpdater.class.getSimpleName(), AcceleratedUpgrade.class.getSimpleName(), upgradeScript.getId(), tableName));

        return new ApiNavigatorStepOne();
    }

    /**
     * Entry step: the only thing allowed right after choosing the table is naming a column.
     */
    public class ApiNavigatorStepOne implements ColumnName {
        private ApiNavigatorStepOne() {
        }

        @Override
        public ApiNavigatorStepTwo column(@NotNull String columnName) {
            return columnImpl(columnName);
        }
    }

    /**
     * Appends a new description bound to the annotated table name, which may differ in case from
     * the name passed to updateTable. Every later step addresses it as the last element of
     * columnsToFill.
     */
    private ApiNavigatorStepTwo columnImpl(@NotNull String columnName) {
        ColumnDescription columnDescription = new ColumnDescription(annotation.table());
        columnsToFill.add(columnDescription);

        columnDescription.setName(columnName);

        return new ApiNavigatorStepTwo();
    }


    public class ApiNavigatorStepTwo implements ColumnFillWith {
        private ApiNavigatorStepTwo() {
        }

        public ApiNavigatorStepThree makeNullable() {
            return changeNullabilityImpl(true);
        }

        public ApiNavigatorStepThree makeNotNull() {
            return changeNullabilityImpl(false);
        }

        /**
         * Both nullability calls land here and edit the column that columnImpl has just added.
         */
        private ApiNavigatorStepThree changeNullabilityImpl(boolean nullable) {
            columnsToFill.get(columnsToFill.size() - 1).setNullable(nullable);

            return new ApiNavigatorStepThree();
        }

        /**
         * Skipping nullability and type goes straight to the fill value, so this builder never
         * sets those two properties for the column.
         */
        @Override
        public ApiNavigatorStepFive fillWith(@Language("SQL") @NotNull String valueClause, @NotNull Object... args) {
            return fillWithImpl(valueClause, args);
        }
    }

    /**
     * Reached only after nullability is chosen, so a type is then mandatory before fillWith.
     */
    public class ApiNavigatorStepThree {
        private ApiNavigatorStepThree() {
        }

        public ApiNavigatorStepFour setType(@NotNull String type) {
            columnsToFill.get(columnsToFill.size() - 1).setType(type);

            return new ApiNavigatorStepFour();
        }
    }

    public class ApiNavigatorStepFour implements ColumnFillWith {
        private ApiNavigatorStepFour() {
        }

        @Override
        public ApiNavigatorStepFive fillWith(@Language("SQL") @NotNull String valueClause, @NotNull Object... args) {
            return fillWithImpl(valueClause, args);
        }
    }

    /**
     * Stores the SQL value expression and its positional arguments on the last column, then checks
     * it against the database immediately. A bad column therefore fails while the chain is still
     * being built rather than at run().
     */
    private ApiNavigatorStepFive fillWithImpl(@Language("SQL") @NotNull String valueClause, @NotNull Object... args) {
        columnsToFill.get(columnsToFill.size() - 1).setValueClause(valueClause);
        columnsToFill.get(columnsToFill.size() - 1).setArgs(args);

        // Проверяем существование столбца и его нулабельность.
        columnsToFill.get(columnsToFill.size() - 1).checkExistenceAndNullability(connection);

        return new ApiNavigatorStepFive();
    }

    public class ApiNavigatorStepFive implements ColumnName {
        private ApiNavigatorStepFive() {
        }

        /**
         * Sets partialUpgrade, which run() later treats as a reason to leave the temp-table
         * algorithm. The clause and its arguments are kept for the processor.
         */
        public Runner where(@Language("SQL") @NotNull String whereClauseArg, @NotNull Object... args) {
            partialUpgrade = true;
            whereDescription = new WhereDescription(whereClauseArg, args);

            return new Runner();
        }

        /**
         * Guava's getOnlyElement throws unless exactly one column was declared, so this shortcut
         * fits only single-column chains. Unlike where(), this variant and the next three leave
         * partialUpgrade unchanged.
         */
        public Runner whereColumnIsNull() {
            String whereClause = Iterables.getOnlyElement(columnsToFill).getName() + " IS NULL";
            whereDescription = new WhereDescription(whereClause);

            return new Runner();
        }

        public Runner whereColumnIsNotNull() {
            String whereClause = Iterables.getOnlyElement(columnsToFill).getName() + " IS NOT NULL";
            whereDescription = new WhereDescription(whereClause);

            return new Runner();
        }

        /**
         * Example: columns A and B give (A IS NULL AND B IS NULL). Names are inserted as written,
         * without quoting.
         */
        public Runner whereAllColumnsAreNull() {
            String whereClause = columnsToFill.stream()
                    .map(column -> column.getName() + " IS NULL")
                    .collect(Collectors.joining(" AND ", "(", ")"));
            whereDescription = new WhereDescription(whereClause);

            return new Runner();
        }

        /**
         * Same shape joined with OR, (A IS NULL OR B IS NULL), so a row is picked when any column
         * still lacks a value.
         */
        public Runner whereAnyColumnIsNull() {
            String whereClause = columnsToFill.stream()
                    .map(column -> column.getName() + " IS NULL")
                    .collect(Collectors.joining(" OR ", "(", ")"));
            whereDescription = new WhereDescription(whereClause);

            return new Runner();
        }

        /**
         * Adds another column after a fill value, letting one updater fill several columns in the
         * same pass.
         */
        @Override
        public ApiNavigatorStepTwo column(@NotNull String columnName) {
            return columnImpl(columnName);
        }
    }

    public class Runner {
        private Runner() {
        }

        /**
         * Instantiates the processor class named by the options through its (ColumnsUpdater,
         * UpgradeOptions) constructor, passing this whole builder state, then calls update(). Any
         * failure, including a missing constructor or other reflection errors, is rethrown through
         * RestoException.rethrow.
         */
        public void run(@NotNull UpgradeOptions options) {
            Objects.requireNonNull(options.getColumnsUpdaterAlgorithm());

            try {
                options.getTableProcessorClass()
                        .getDeclaredConstructor(ColumnsUpdater.class, UpgradeOptions.class)
                        .newInstance(ColumnsUpdater.this, options)
                        .update();
            } catch (Exception e) {
                throw RestoException.rethrow(e);
            }
        }

        public void run() {
            boolean isPostgres = DBUtil.isPostgreSQL(connection);

            // These are the columns that ColumnDescription reports as already present. Any such
            // column rules out the temp-table algorithm below.
            List<String> existingColumns = columnsToFill.stream()
                    .filter(ColumnDescription::wasExistedBefore)
                    .map(ColumnDescription::getName)
                    .collect(Collectors.toList());

            UpgradeOptions options = RestoServiceLocator.get(RestoUpgradeProperties.class)
                    .getUpgradeOptions(upgradeScript.getId(), annotation.table(), isPostgres, true);

            Objects.requireNonNull(options.getColumnsUpdaterAlgorithm());

            // First fallback: the configured algorithm needs a date column but the annotation has
            // none. Options are fetched again with the last flag false, forced to fill all columns
            // at once in a single transaction, and the change is logged.
            if (annotation.dateColumn().isEmpty() && options.isDateColumnRequired()) {
                UpgradeOptions newOptions = RestoServiceLocator.get(RestoUpgradeProperties.class)
                        .getUpgradeOptions(upgradeScript.getId(), annotation.table(), isPostgres, false);
                newOptions.setColumnsUpdaterAlgorithm(ColumnsUpdaterAlgorithm.FILL_COLUMNS_AT_ONCE);
                newOptions.setSingleTransaction(true);

                LOG.warn.format("%s algorithm requires date column, but it is not provided in @%s annotation.%n" +
                                "Upgrade options changed from %s to %s",
                        options.getColumnsUpdaterAlgorithm(), AcceleratedUpgrade.class.getSimpleName(), options, newOptions);

                options = newOptions;
            } else if (options.getColumnsUpdaterAlgorithm() == ColumnsUpdaterAlgorithm.FILL_COLUMNS_USING_TEMPTABLE
                    && (partialUpgrade || !existingColumns.isEmpty())) {
                // Second fallback, taken when the temp-table algorithm was chosen but a where()
                // filter or existing columns are present. The cloned options switch to another
                // algorithm and the original options stay untouched for the log message.
                UpgradeOptions newOptions = options.clone();

                // Rows-per-page is chosen only with PostgreSQL, multi-transaction mode and an id
                // column, the same conditions MonthlyRowsPerPageTableProcessor checks in its
                // constructor. Otherwise per-month filling is used.
                if (isPostgres && !annotation.idColumn().isEmpty()) {
                    newOptions.setColumnsUpdaterAlgorithm(ColumnsUpdaterAlgorithm.FILL_COLUMNS_ROWS_PER_PAGE);
                    newOptions.setSingleTransaction(false);

                    int defaultMaxFillFactor = RestoServiceLocator.get(RestoUpgradeProperties.class)
                            .getDbUpgradeOptionsFillColumnsRowsPerPageDefaultMaxFillFactor();

                    // The fill factor is only lowered, never raised. For example, a configured 100
                    // with a default maximum of 90 becomes 90, while 80 stays 80.
                    if (newOptions.getMaxFillFactor() > defaultMaxFillFactor) {
                        newOptions.setMaxFillFactor(defaultMaxFillFactor);
                    }
                } else {
                    newOptions.setColumnsUpdaterAlgorithm(ColumnsUpdaterAlgorithm.FILL_COLUMNS_PER_MONTH);
                }

                // Builds the reason text for the warning, for example: where clause: 'x > 0',
                // existing columns: [A].
                StringBuilder errorsDescription = new StringBuilder();

                if (whereDescription != null && partialUpgrade) {
                    errorsDescription.append("where clause: ")
                            .append(StringUtils.quote(whereDescription.getWhereClause()));
                }

                if (!existingColumns.isEmpty()) {
                    if (errorsDescription.length() > 0) {
                        errorsDescription.append(", ");
                    }

                    errorsDescription.append("existing columns: ").append(existingColumns);
                }

                LOG.warn.format("%s algorithm is applicable only for tables without columns to be filled and without any extra WHERE clauses: %s%n" +
                                "Upgrade options changed from %s to %s",
                        ColumnsUpdaterAlgorithm.FILL_COLUMNS_USING_TEMPTABLE, errorsDescription, options, newOptions);

                options = newOptions;
            }

            // Whichever options remain are passed to run(options), which checks again that the
            // algorithm is not null.
            run(options);
        }
    }

    /**
     * Shared by the entry step and step five, so a column can be started either first or after a
     * previous fill value.
     */
    private interface ColumnName {
        ApiNavigatorStepTwo column(@NotNull String columnName);
    }

    /**
     * Shared by steps two and four, the two points where a fill value may be given.
     */
    private interface ColumnFillWith {
        ApiNavigatorStepFive fillWith(@Language("SQL") @NotNull String valueClause, @NotNull Object... args);
    }
}
