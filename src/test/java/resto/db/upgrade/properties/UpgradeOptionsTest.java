/*
 * Checks UpgradeOptions.parseFromProperties, which turns the comma-separated tokens of an upgrade
 * property into options, depending on whether the database is Postgres and whether a columns
 * updater is in use. parsesOptions compares the algorithm, transaction mode, max fill factor and
 * index flags taken from each table row. rejectsOptions checks the error text for unknown,
 * duplicated, mutually exclusive, missing, out-of-range and MS SQL-unsupported options.
 * registerSettings runs once before any of these, because the FILL_COLUMNS_ROWS_PER_PAGE default
 * fill factor is read from the registered settings.
 */
package resto.db.upgrade.properties;

import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import resto.core.RestoServiceLocator;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class UpgradeOptionsTest {
    /**
     * The property name is only echoed in error messages, as in "Property:
     * upgrade.options.Script.Store".
     */
    private static final String PROPERTY = "upgrade.options.Script.Store";

    @BeforeAll
    static void registerSettings() {
        // The rows-per-page default fill factor comes from the registered settings; the connection
        // is only used for the dialect, which parsing does not ask for.
        Properties settings = new Properties();
        // The value is padded with spaces, yet the rows-per-page row still expects 65, so
        // surrounding spaces are accepted.
        settings.setProperty("upgrade.options.fillColumnsRowsPerPage.defaultMaxFillFactor", " 65 ");
        RestoServiceLocator.register(RestoUpgradeProperties.class, new UpgradeSettings(settings, null));
    }

    /**
     * Tokens are case-insensitive and empty tokens are ignored. Without options the defaults are
     * fill factor 100, indexes restored and a single transaction, except that
     * FILL_COLUMNS_ROWS_PER_PAGE defaults to multiple transactions and to the registered fill
     * factor of 65. An explicit MAX_FILLFACTOR(100) overrides that 65. When no columns updater is
     * used, the algorithm is null.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', nullValues = "null", textBlock = """
            # options                                                                   | postgres | updater | algorithm                    | single | fill | drop  | cluster | restore
            FILL_COLUMNS_AT_ONCE                                                        | true     | true    | FILL_COLUMNS_AT_ONCE         | true   | 100  | false | false   | true
            fill_columns_per_month,Multi_Transactions,drop_indexes                      | false    | true    | FILL_COLUMNS_PER_MONTH       | false  | 100  | true  | false   | true
            FILL_COLUMNS_USING_TEMPTABLE,DROP_CLUSTER_INDEXES,DO_NOT_RESTORE_INDEXES,max_fillfactor(10) | true | true | FILL_COLUMNS_USING_TEMPTABLE | true | 10 | true | true | false
            FILL_COLUMNS_ROWS_PER_PAGE                                                  | true     | true    | FILL_COLUMNS_ROWS_PER_PAGE   | false  | 65   | false | false   | true
            FILL_COLUMNS_ROWS_PER_PAGE,MAX_FILLFACTOR(100),REMAIN_INDEXES,RESTORE_INDEXES | true   | true    | FILL_COLUMNS_ROWS_PER_PAGE   | false  | 100  | false | false   | true
            ,MULTI_TRANSACTIONS,,DROP_INDEXES                                           | false    | false   | null                         | false  | 100  | true  | false   | true
            ''                                                                          | true     | false   | null                         | true   | 100  | false | false   | true
            """)
    void parsesOptions(String options, boolean isPostgres, boolean columnsUpdater, ColumnsUpdaterAlgorithm algorithm,
                       boolean singleTransaction, int maxFillFactor, boolean dropIndexes, boolean dropClustered,
                       boolean restoreIndexes) {
        // The -1 limit keeps trailing empty strings, and an empty option string still yields one
        // empty token that the parser has to skip.
        UpgradeOptions parsed = UpgradeOptions.parseFromProperties(options.split(",", -1), PROPERTY, isPostgres, columnsUpdater);
        // assertAll reports every mismatching field of a row at once instead of stopping at the
        // first.
        assertAll(
                () -> assertEquals(algorithm, parsed.getColumnsUpdaterAlgorithm(), "algorithm"),
                () -> assertEquals(singleTransaction, parsed.isSingleTransaction(), "single transaction"),
                () -> assertEquals(maxFillFactor, parsed.getMaxFillFactor(), "max fill factor"),
                () -> assertEquals(dropIndexes, parsed.isDropIndexes(), "drop indexes"),
                () -> assertEquals(dropClustered, parsed.isDropClusteredIndexes(), "drop clustered indexes"),
                () -> assertEquals(restoreIndexes, parsed.isRestoreIndexes(), "restore indexes"));
    }

    /** {@code expected} holds ';'-separated fragments that the message must contain, or not when they start with '!'. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', textBlock = """
            # options                                              | postgres | updater | expected
            FILL_COLUMNS_AT_ONCE,BOGUS                             | true     | true    | Unsupported upgrade options found. Property: upgrade.options.Script.Store, unsupported options: [BOGUS], available options:;MAX_FILLFACTOR(<value from 10 to 100>);FILL_COLUMNS_USING_TEMPTABLE
            BOGUS,DROP_INDEXES,DROP_INDEXES                        | true     | false   | Unsupported upgrade options found. Property: upgrade.options.Script.Store, unsupported options: [BOGUS]
            MAX_FILLFACTOR( 50)                                    | true     | false   | unsupported options: [MAX_FILLFACTOR( 50)]
            FILL_COLUMNS_AT_ONCE                                   | true     | false   | unsupported options: [FILL_COLUMNS_AT_ONCE];DO_NOT_RESTORE_INDEXES;!FILL_COLUMNS_PER_MONTH
            FILL_COLUMNS_AT_ONCE,DROP_INDEXES,drop_indexes         | true     | true    | Duplicate upgrade options found. Property: upgrade.options.Script.Store, duplicated options: [DROP_INDEXES]
            MAX_FILLFACTOR(50),MAX_FILLFACTOR(60)                  | true     | false   | duplicated options: [MAX_FILLFACTOR]
            SINGLE_TRANSACTION,MULTI_TRANSACTIONS                  | true     | false   | Mutually exclusive upgrade options found. Property: upgrade.options.Script.Store, options: [;SINGLE_TRANSACTION;MULTI_TRANSACTIONS
            DROP_INDEXES,DROP_CLUSTER_INDEXES                      | true     | false   | Mutually exclusive upgrade options found;DROP_INDEXES;DROP_CLUSTER_INDEXES
            REMAIN_INDEXES,DROP_INDEXES                            | true     | false   | Mutually exclusive upgrade options found;REMAIN_INDEXES;DROP_INDEXES
            RESTORE_INDEXES,DO_NOT_RESTORE_INDEXES                 | true     | false   | Mutually exclusive upgrade options found;RESTORE_INDEXES;DO_NOT_RESTORE_INDEXES
            FILL_COLUMNS_AT_ONCE,FILL_COLUMNS_PER_MONTH            | true     | true    | Mutually exclusive upgrade options found;FILL_COLUMNS_AT_ONCE;FILL_COLUMNS_PER_MONTH
            FILL_COLUMNS_AT_ONCE,MULTI_TRANSACTIONS                | true     | true    | Mutually exclusive upgrade options found;FILL_COLUMNS_AT_ONCE;MULTI_TRANSACTIONS
            FILL_COLUMNS_USING_TEMPTABLE,MULTI_TRANSACTIONS        | true     | true    | Mutually exclusive upgrade options found;FILL_COLUMNS_USING_TEMPTABLE;MULTI_TRANSACTIONS
            FILL_COLUMNS_ROWS_PER_PAGE,SINGLE_TRANSACTION          | true     | true    | Mutually exclusive upgrade options found;FILL_COLUMNS_ROWS_PER_PAGE;SINGLE_TRANSACTION
            MULTI_TRANSACTIONS                                     | true     | true    | One and only one of the following upgrade options must be selected. Property: upgrade.options.Script.Store, options: [FILL_COLUMNS_AT_ONCE, FILL_COLUMNS_PER_MONTH, FILL_COLUMNS_ROWS_PER_PAGE, FILL_COLUMNS_USING_TEMPTABLE]
            MAX_FILLFACTOR(9)                                      | true     | false   | MAX_FILLFACTOR upgrade option must be from 10 to 100. Property: upgrade.options.Script.Store=[MAX_FILLFACTOR(9)]
            DROP_INDEXES,MAX_FILLFACTOR(101)                       | true     | false   | MAX_FILLFACTOR upgrade option must be from 10 to 100. Property: upgrade.options.Script.Store=[DROP_INDEXES, MAX_FILLFACTOR(101)]
            BOGUS,MAX_FILLFACTOR(50)                               | false    | false   | MAX_FILLFACTOR upgrade option is not supported for MS SQL. Property: upgrade.options.Script.Store=[BOGUS, MAX_FILLFACTOR(50)]
            DROP_CLUSTER_INDEXES                                   | false    | false   | DROP_CLUSTER_INDEXES upgrade option is not supported for MS SQL. Property: upgrade.options.Script.Store=[DROP_CLUSTER_INDEXES]
            FILL_COLUMNS_ROWS_PER_PAGE                             | false    | true    | FILL_COLUMNS_ROWS_PER_PAGE upgrade option is not supported for MS SQL. Property: upgrade.options.Script.Store=[FILL_COLUMNS_ROWS_PER_PAGE]
            """)
    void rejectsOptions(String options, boolean isPostgres, boolean columnsUpdater, String expected) {
        // Rows show the check order. BOGUS beside a duplicate DROP_INDEXES is reported as
        // unsupported. "MAX_FILLFACTOR( 50)" with a space is not recognised. Duplicates are
        // matched case-insensitively and MAX_FILLFACTOR by name alone. Without an updater the
        // algorithm options are unsupported and are left out of the available list. With an
        // updater exactly one algorithm is required. On MS SQL the MAX_FILLFACTOR error comes
        // before the one for BOGUS.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> UpgradeOptions.parseFromProperties(options.split(","), PROPERTY, isPostgres, columnsUpdater));
        for (String fragment : expected.split(";")) {
            boolean absent = fragment.startsWith("!");
            // The '!' prefix is stripped before the lookup, so "!FILL_COLUMNS_PER_MONTH" asserts
            // that the available list omits that option; the message lambda is only built when the
            // assertion fails.
            assertEquals(!absent, e.getMessage().contains(fragment.substring(absent ? 1 : 0)),
                    () -> "'" + fragment + "' in: " + e.getMessage());
        }
    }
}
