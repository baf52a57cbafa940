/*
 * Parses and holds the settings for a database upgrade step: one transaction or many, a PostgreSQL
 * fill-factor cap, whether indexes are dropped (regular only, or clustered too) and restored, and
 * which column-filling algorithm runs. parseFromProperties uppercases each raw token of a property
 * and matches it either to the MAX_FILLFACTOR(n) form or to an Option constant by name. It then
 * rejects unsupported, duplicate and mutually exclusive choices, in that order, and fills an
 * instance whose unmentioned choices keep their defaults. The two drop-flag setters keep those
 * flags consistent, and the chosen algorithm supplies the table processor class.
 */
package resto.db.upgrade.properties;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.upgrade.updaters.AbstractTableProcessor;

/**
 * Instances change through their setters; clone gives a separate copy of the primitive flags and
 * the algorithm reference.
 */
public class UpgradeOptions implements Cloneable {
    private boolean singleTransaction;
    /**
     * Percentage cap that parsing accepts only from 10 to 100; 100 is the default.
     */
    private int maxFillFactor;
    /**
     * Through the setters, dropClusteredIndexes true always comes with dropIndexes true.
     */
    private boolean dropIndexes;
    private boolean dropClusteredIndexes;
    private boolean restoreIndexes;
    /**
     * Null means no column-filling algorithm, so getTableProcessorClass returns null and
     * isDateColumnRequired returns false.
     */
    @Nullable
    private ColumnsUpdaterAlgorithm columnsUpdaterAlgorithm;

    /**
     * Defaults shared by the factory and the parser: one transaction, fill factor 100, no index
     * drops, indexes restored, algorithm null.
     */
    private UpgradeOptions() {
        this.singleTransaction = true;
        this.maxFillFactor = 100;
        this.dropIndexes = false;
        this.dropClusteredIndexes = false;
        this.restoreIndexes = true;
    }

    /**
     * Stores the arguments as given, with no range check and without the drop-flag coupling the
     * setters apply.
     */
    public UpgradeOptions(boolean singleTransaction, int maxFillFactor, boolean dropIndexes, boolean dropClusteredIndexes, boolean restoreIndexes, @Nullable ColumnsUpdaterAlgorithm columnsUpdaterAlgorithm) {
        this.singleTransaction = singleTransaction;
        this.maxFillFactor = maxFillFactor;
        this.dropIndexes = dropIndexes;
        this.dropClusteredIndexes = dropClusteredIndexes;
        this.restoreIndexes = restoreIndexes;
        this.columnsUpdaterAlgorithm = columnsUpdaterAlgorithm;
    }

    /**
     * Same values parsing yields for the single token FILL_COLUMNS_AT_ONCE with a columns updater:
     * defaults plus that algorithm.
     */
    public static UpgradeOptions forSmallUpdatedNumberOfRows() {
        final UpgradeOptions upgradeOptions = new UpgradeOptions();
        upgradeOptions.columnsUpdaterAlgorithm = ColumnsUpdaterAlgorithm.FILL_COLUMNS_AT_ONCE;
        return upgradeOptions;
    }

    /**
     * The constant's toString returns its name, so the pattern is MAX_FILLFACTOR(digits);
     * matches() needs the whole token, so "MAX_FILLFACTOR(50)X" falls through to name matching and
     * is reported unsupported.
     */
    private static final Pattern MAX_FILLFACTOR_PATTERN = Pattern.compile("" + GeneralOption.MAX_FILLFACTOR + "\\((\\d+)\\)");

    @NotNull
    public static UpgradeOptions parseFromProperties(@NotNull String[] optionsStr, @NotNull String propertyName, boolean isPostgres, boolean columnsUpdater) {
        final UpgradeOptions upgradeOptions = new UpgradeOptions();

        // Each recognized option is kept once; duplicatedOptions collects repeats, and
        // unsupportedOptions keeps the uppercased text of unrecognized tokens.
        Set<Option> selectedOptions = new HashSet<>();
        Set<Option> duplicatedOptions = new HashSet<>();
        Set<String> unsupportedOptions = new HashSet<>();
        for (String optionStr : optionsStr) {
            if (!StringUtils.hasText(optionStr)) {
                continue;
            }
            // Makes matching case-insensitive, e.g. "drop_indexes" selects DROP_INDEXES.
            optionStr = optionStr.toUpperCase();

            // Parse MAX_FILLFACTOR(value) (fail fast when not supported) :
            final Matcher maxFillFactorMatcher = MAX_FILLFACTOR_PATTERN.matcher(optionStr);
            if (!maxFillFactorMatcher.matches()) {
                // Parse next options :
                boolean optionFound = false;
                // Exact name scan over general options, then algorithms; a bare MAX_FILLFACTOR
                // token is matched here as a name and leaves the fill factor unchanged.
                for (Option option : Option.values()) {
                    if (!optionStr.equals(option.name())) {
                        continue;
                    }

                    // Set.add returns false for a repeat, e.g. ["DROP_INDEXES", "drop_indexes"]
                    // records DROP_INDEXES as duplicated.
                    if (!selectedOptions.add(option)) {
                        duplicatedOptions.add(option);
                    }

                    optionFound = true;
                    break;
                }

                if (!optionFound) {
                    unsupportedOptions.add(optionStr);
                }

            } else {

                // Throws at once, before the remaining tokens are examined.
                if (!isPostgres) {
                    throw RestoException.format("%s upgrade option is not supported for MS SQL. Property: %s=%s",
                            GeneralOption.MAX_FILLFACTOR, propertyName, Arrays.toString(optionsStr));
                }

                if (!selectedOptions.add(GeneralOption.MAX_FILLFACTOR)) {
                    duplicatedOptions.add(GeneralOption.MAX_FILLFACTOR);
                }

                // A digit run too long for an int makes parseInt throw NumberFormatException
                // instead of the range error below.
                final int maxFillFactor = Integer.parseInt(maxFillFactorMatcher.group(1));
                // e.g. MAX_FILLFACTOR(5) throws and MAX_FILLFACTOR(80) sets 80; a repeated token
                // still stores its value, but the duplicate check later throws.
                if (maxFillFactor < 10 || maxFillFactor > 100) {
                    throw RestoException.format("%s upgrade option must be from 10 to 100. Property: %s=%s",
                            GeneralOption.MAX_FILLFACTOR, propertyName, Arrays.toString(optionsStr));
                }

                upgradeOptions.setMaxFillFactor(maxFillFactor);
            }
        }

        // Filling algorithms are not supported without a columns updater :
        if (!columnsUpdater) {
            // Algorithm tokens were accepted as names in the loop, so without a columns updater
            // they move to the unsupported set, e.g. FILL_COLUMNS_PER_MONTH is then reported
            // unsupported.
            final Set<Option> columnsUpdaterOptions = getSelectedOptions(selectedOptions,
                    ColumnsUpdaterAlgorithm.FILL_COLUMNS_AT_ONCE,
                    ColumnsUpdaterAlgorithm.FILL_COLUMNS_PER_MONTH,
                    ColumnsUpdaterAlgorithm.FILL_COLUMNS_ROWS_PER_PAGE,
                    ColumnsUpdaterAlgorithm.FILL_COLUMNS_USING_TEMPTABLE
            );
            unsupportedOptions.addAll(columnsUpdaterOptions
                    .stream()
                    .map(Option::name)
                    .collect(Collectors.toSet())
            );
        }

        if (!unsupportedOptions.isEmpty()) {
            // The listed alternatives include algorithms only when columnsUpdater is true.
            throw RestoException.format("Unsupported upgrade options found. Property: %s, unsupported options: %s, available options:%n%s",
                    propertyName, unsupportedOptions, Option.getAvailableOptions(columnsUpdater));
        }

        // Checked after unsupported tokens, so input with both problems reports only the
        // unsupported ones.
        if (!duplicatedOptions.isEmpty()) {
            throw RestoException.format("Duplicate upgrade options found. Property: %s, duplicated options: %s",
                    propertyName, duplicatedOptions);
        }

        // One or none option :
        assertMaximumOneOptionSelected(propertyName, selectedOptions,
                GeneralOption.SINGLE_TRANSACTION,
                GeneralOption.MULTI_TRANSACTIONS
        );
        // The rows-per-page branch below can also clear this flag afterwards.
        if (selectedOptions.contains(GeneralOption.MULTI_TRANSACTIONS)) {
            upgradeOptions.setSingleTransaction(false);
        } else {
            // Single transaction by default :
            upgradeOptions.setSingleTransaction(true);
        }

        // One or none option :
        assertMaximumOneOptionSelected(propertyName, selectedOptions,
                GeneralOption.REMAIN_INDEXES,
                GeneralOption.DROP_INDEXES,
                GeneralOption.DROP_CLUSTER_INDEXES
        );
        // Runs after the exclusivity check, so DROP_INDEXES with DROP_CLUSTER_INDEXES on MS SQL
        // reports the exclusivity error.
        if (!isPostgres && selectedOptions.contains(GeneralOption.DROP_CLUSTER_INDEXES)) {
            throw RestoException.format("%s upgrade option is not supported for MS SQL. Property: %s=%s",
                    GeneralOption.DROP_CLUSTER_INDEXES, propertyName, Arrays.toString(optionsStr));
        }
        // setDropClusteredIndexes also sets dropIndexes; the else branch clears both flags through
        // setDropIndexes(false).
        if (selectedOptions.contains(GeneralOption.DROP_INDEXES)) {
            upgradeOptions.setDropIndexes(true);
        } else if (selectedOptions.contains(GeneralOption.DROP_CLUSTER_INDEXES)) {
            upgradeOptions.setDropClusteredIndexes(true);
        } else {
            upgradeOptions.setDropIndexes(false);
        }

        // One or none option :
        assertMaximumOneOptionSelected(propertyName, selectedOptions,
                GeneralOption.RESTORE_INDEXES,
                GeneralOption.DO_NOT_RESTORE_INDEXES
        );
        if (selectedOptions.contains(GeneralOption.DO_NOT_RESTORE_INDEXES)) {
            upgradeOptions.setRestoreIndexes(false);
        } else {
            // Restore indexes by default :
            upgradeOptions.setRestoreIndexes(true);
        }

        // Exactly one algorithm: the assertion rules out two or more, and the final else rules out
        // none.
        if (columnsUpdater) {

            // One option :
            assertMaximumOneOptionSelected(propertyName, selectedOptions,
                    ColumnsUpdaterAlgorithm.FILL_COLUMNS_AT_ONCE,
                    ColumnsUpdaterAlgorithm.FILL_COLUMNS_PER_MONTH,
                    ColumnsUpdaterAlgorithm.FILL_COLUMNS_ROWS_PER_PAGE,
                    ColumnsUpdaterAlgorithm.FILL_COLUMNS_USING_TEMPTABLE
            );
            if (selectedOptions.contains(ColumnsUpdaterAlgorithm.FILL_COLUMNS_AT_ONCE)) {
                // FILL_COLUMNS_AT_ONCE cannot be paired with MULTI_TRANSACTIONS, so it always runs
                // in a single transaction.
                assertMaximumOneOptionSelected(propertyName, selectedOptions,
                        ColumnsUpdaterAlgorithm.FILL_COLUMNS_AT_ONCE,
                        GeneralOption.MULTI_TRANSACTIONS
                );
                upgradeOptions.columnsUpdaterAlgorithm = ColumnsUpdaterAlgorithm.FILL_COLUMNS_AT_ONCE;
            } else if (selectedOptions.contains(ColumnsUpdaterAlgorithm.FILL_COLUMNS_PER_MONTH)) {
                // Accepts either transaction mode.
                upgradeOptions.columnsUpdaterAlgorithm = ColumnsUpdaterAlgorithm.FILL_COLUMNS_PER_MONTH;
            } else if (selectedOptions.contains(ColumnsUpdaterAlgorithm.FILL_COLUMNS_ROWS_PER_PAGE)) {
                // An explicit SINGLE_TRANSACTION is rejected; any other input is then forced to
                // multiple transactions.
                assertMaximumOneOptionSelected(propertyName, selectedOptions,
                        ColumnsUpdaterAlgorithm.FILL_COLUMNS_ROWS_PER_PAGE,
                        GeneralOption.SINGLE_TRANSACTION
                );

                // Rows per page needs multiple transactions and is supported only for PostgreSQL :
                upgradeOptions.setSingleTransaction(false);
                // The flag was already changed, but throwing discards the instance.
                if (!isPostgres) {
                    throw RestoException.format("%s upgrade option is not supported for MS SQL. Property: %s=%s",
                            ColumnsUpdaterAlgorithm.FILL_COLUMNS_ROWS_PER_PAGE, propertyName, Arrays.toString(optionsStr));
                }

                // Set the default "Max fill factor" if not set :
                final RestoUpgradeProperties upgradeProperties = RestoServiceLocator.get(RestoUpgradeProperties.class);
                // Read even when an explicit value is kept, and not range-checked here.
                final int defaultMaxFillFactor = upgradeProperties.getDbUpgradeOptionsFillColumnsRowsPerPageDefaultMaxFillFactor();
                // Any selected MAX_FILLFACTOR token, with or without a value, keeps the current
                // fill factor instead of the configured default.
                if (!selectedOptions.contains(GeneralOption.MAX_FILLFACTOR)) {
                    upgradeOptions.setMaxFillFactor(defaultMaxFillFactor);
                }
                upgradeOptions.columnsUpdaterAlgorithm = ColumnsUpdaterAlgorithm.FILL_COLUMNS_ROWS_PER_PAGE;
            } else if (selectedOptions.contains(ColumnsUpdaterAlgorithm.FILL_COLUMNS_USING_TEMPTABLE)) {
                // The temp-table algorithm cannot be paired with MULTI_TRANSACTIONS.
                assertMaximumOneOptionSelected(propertyName, selectedOptions,
                        ColumnsUpdaterAlgorithm.FILL_COLUMNS_USING_TEMPTABLE,
                        GeneralOption.MULTI_TRANSACTIONS
                );
                upgradeOptions.columnsUpdaterAlgorithm = ColumnsUpdaterAlgorithm.FILL_COLUMNS_USING_TEMPTABLE;
            } else {
                // Reached only with a columns updater and no algorithm token.
                throw RestoException.format("One and only one of the following upgrade options must be selected. Property: %s, options: %s",
                        propertyName, Lists.newArrayList(
                                ColumnsUpdaterAlgorithm.FILL_COLUMNS_AT_ONCE,
                                ColumnsUpdaterAlgorithm.FILL_COLUMNS_PER_MONTH,
                                ColumnsUpdaterAlgorithm.FILL_COLUMNS_ROWS_PER_PAGE,
                                ColumnsUpdaterAlgorithm.FILL_COLUMNS_USING_TEMPTABLE
                        )
                );
            }
        }

        return upgradeOptions;
    }

    /**
     * Passes when none or one of the given options is selected; otherwise the message lists only
     * the selected ones.
     */
    private static void assertMaximumOneOptionSelected(@NotNull String propertyName, @NotNull Set<Option> allSelectedOptions, @NotNull Option ... options) {
        final Set<Option> selectedOptions = getSelectedOptions(allSelectedOptions, options);
        if (selectedOptions.size() > 1) {
            throw RestoException.format("Mutually exclusive upgrade options found. Property: %s, options: %s",
                    propertyName, selectedOptions);
        }
    }

    @NotNull
    private static Set<Option> getSelectedOptions(@NotNull Set<Option> allSelectedOptions, @NotNull Option ... options) {
        // The subset of options present in the selection, e.g. {SINGLE_TRANSACTION,
        // MULTI_TRANSACTIONS} against {MULTI_TRANSACTIONS, DROP_INDEXES} gives
        // {MULTI_TRANSACTIONS}.
        return Arrays
                .stream(options)
                .filter(allSelectedOptions::contains)
                .collect(Collectors.toCollection(HashSet::new));
    }

    public boolean isSingleTransaction() {
        return singleTransaction;
    }

    public void setSingleTransaction(boolean singleTransaction) {
        this.singleTransaction = singleTransaction;
    }

    public int getMaxFillFactor() {
        return maxFillFactor;
    }

    /**
     * No range check here; only parsing enforces 10 to 100.
     */
    public void setMaxFillFactor(int maxFillFactor) {
        this.maxFillFactor = maxFillFactor;
    }

    public boolean isDropIndexes() {
        return dropIndexes;
    }

    public void setDropIndexes(boolean dropIndexes) {
        this.dropIndexes = dropIndexes;
        // Clearing the regular drop also clears the clustered drop, which depends on it.
        if (!dropIndexes) {
            dropClusteredIndexes = false;
        }
    }

    public boolean isDropClusteredIndexes() {
        return dropClusteredIndexes;
    }

    public void setDropClusteredIndexes(boolean dropClusteredIndexes) {
        this.dropClusteredIndexes = dropClusteredIndexes;
        // Setting false leaves dropIndexes unchanged.
        if (dropClusteredIndexes) {
            dropIndexes = true;
        }
    }

    public boolean isRestoreIndexes() {
        return restoreIndexes;
    }

    public void setRestoreIndexes(boolean restoreIndexes) {
        this.restoreIndexes = restoreIndexes;
    }

    @Nullable
    public Class<? extends AbstractTableProcessor> getTableProcessorClass() {
        // Delegates to the algorithm; null when none is set.
        return columnsUpdaterAlgorithm == null ? null : columnsUpdaterAlgorithm.getTableProcessorClass();
    }

    @Nullable
    public ColumnsUpdaterAlgorithm getColumnsUpdaterAlgorithm() {
        return columnsUpdaterAlgorithm;
    }

    public void setColumnsUpdaterAlgorithm(@Nullable ColumnsUpdaterAlgorithm columnsUpdaterAlgorithm) {
        this.columnsUpdaterAlgorithm = columnsUpdaterAlgorithm;
    }

    public boolean isDateColumnRequired() {
        // False for FILL_COLUMNS_AT_ONCE and for null.
        return columnsUpdaterAlgorithm == ColumnsUpdaterAlgorithm.FILL_COLUMNS_PER_MONTH
                || columnsUpdaterAlgorithm == ColumnsUpdaterAlgorithm.FILL_COLUMNS_ROWS_PER_PAGE
                || columnsUpdaterAlgorithm == ColumnsUpdaterAlgorithm.FILL_COLUMNS_USING_TEMPTABLE;
    }

    @Override
    public UpgradeOptions clone() {
        try {
            // Cannot fail since the class implements Cloneable; Object.clone copies field values,
            // so both copies share the same algorithm reference.
            return (UpgradeOptions) super.clone();
        } catch (CloneNotSupportedException e) {
            throw RestoException.rethrow(e);
        }
    }

    @Override
    public String toString() {
        // With defaults and no algorithm this gives "UpgradeOptions= SINGLE_TRANSACTION
        // MAX_FILLFACTOR(100) REMAIN_INDEXES RESTORE_INDEXES", and dropped clustered indexes print
        // as DROP_CLUSTER_INDEXES.
        return String.format("%s=%s %s %s(%d) %s %s",
                getClass().getSimpleName(),
                columnsUpdaterAlgorithm == null ? "" : columnsUpdaterAlgorithm,
                singleTransaction ? GeneralOption.SINGLE_TRANSACTION : GeneralOption.MULTI_TRANSACTIONS,
                GeneralOption.MAX_FILLFACTOR, maxFillFactor,
                dropClusteredIndexes ? GeneralOption.DROP_CLUSTER_INDEXES : (dropIndexes ? GeneralOption.DROP_INDEXES : GeneralOption.REMAIN_INDEXES),
                restoreIndexes ? GeneralOption.RESTORE_INDEXES : GeneralOption.DO_NOT_RESTORE_INDEXES
        );
    }

    // Options :

    public interface Option {

        /**
         * The enum constants' built-in name() supplies the text that tokens must equal.
         */
        String name();

        static Option[] values() {
            // A new array each call, general options first and then algorithms, which sets the
            // scan order in parsing.
            final List<Option> availableOptions = new ArrayList<>(Arrays.asList(GeneralOption.values()));
            availableOptions.addAll(Arrays.asList(ColumnsUpdaterAlgorithm.values()));
            return availableOptions.toArray(new Option[0]);
        }

        @NotNull
        static String getAvailableOptions(boolean columnsUpdater) {
            final List<Option> availableOptions = new ArrayList<>(Arrays.asList(GeneralOption.values()));
            if (columnsUpdater) {
                availableOptions.addAll(Arrays.asList(ColumnsUpdaterAlgorithm.values()));
            }
            return availableOptions.stream()
                    .map(option -> option == GeneralOption.MAX_FILLFACTOR
                            ? String.format("%s(<value from 10 to 100>)", GeneralOption.MAX_FILLFACTOR)
                            : option.toString()
                    )
                    .collect(Collectors.joining("\n"));
        }

    }

    /**
     * Private, so code outside this class sees these constants only as Option values.
     */
    private enum GeneralOption implements Option {
        SINGLE_TRANSACTION,
        MULTI_TRANSACTIONS,
        MAX_FILLFACTOR,
        REMAIN_INDEXES,
        DROP_INDEXES,
        DROP_CLUSTER_INDEXES,
        RESTORE_INDEXES,
        DO_NOT_RESTORE_INDEXES,
        ;

        @Override
        public String toString() {
            // The fill-factor pattern, messages and toString output embed this name.
            return name();
        }

    }

}
