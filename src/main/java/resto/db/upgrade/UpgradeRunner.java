/*
 * Runs a database upgrade from a properties file: it finds the upgrade script classes on the class
 * path, connects over JDBC with auto-commit off, and runs the migration script followed by each
 * script whose id is not yet in the UpgradeScripts table. createConfiguration fixes the order by
 * release numbers parsed from the package, then RUN_FIRST rank, then class name. runScript wraps
 * each script, lowering the indexes named by its AcceleratedUpgrade annotations beforehand and
 * restoring affected indexes afterwards. Each script is committed with its UpgradeScripts row on
 * its own, and the first failure rolls that script back and stops the run.
 */
package resto.db.upgrade;

import com.google.common.reflect.ClassPath;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.helpers.AcceleratedUpgradesHelper;
import resto.db.upgrade.helpers.AffectedIndexes;
import resto.db.upgrade.migrate.MigrationUpgrade;
import resto.db.upgrade.properties.RestoUpgradeProperties;
import resto.db.upgrade.properties.UpgradeOptions;
import resto.db.upgrade.properties.UpgradeSettings;
import resto.db.upgrade.script.v4_4.PostgresBlobToByteaUpgrade;
import resto.localization.LocaleAccessor;
import resto.core.RestoServiceLocator;
import resto.localization.RestoMessageSourceAccessor;
import resto.utils.log4j.RestoLogger;

/**
 * The upgrader's start: reads the settings file named by the first argument, runs the migration
 * script and then every upgrade script not yet recorded in UpgradeScripts, one transaction each.
 */
public final class UpgradeRunner {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    private static final String SCRIPTS_PACKAGE = "resto.db.upgrade.script";
    /**
     * Matches a release package and any package below it, capturing the two version numbers:
     * resto.db.upgrade.script.v2_0.changeDeliveryAndReserveModels gives 2 and 0, while the script
     * package itself does not match.
     */
    private static final Pattern RELEASE_PATTERN = Pattern.compile("^" + Pattern.quote(SCRIPTS_PACKAGE) + "\\.v(\\d+)_(\\d+)(\\..*)?$");
    /** Scripts that another script of their release needs, run first in their release, in this order. */
    static final List<String> RUN_FIRST = List.of("v1_4.RemoveFiscalGroupOverrideProperty", "v1_4.CreateInitialPointOfSaleUpgrade",
            "v1_5.RenameOlapTransactionForcedFields",
            "v2_0.FillOlapReportSettingSystemName", "v2_0.changeDeliveryAndReserveModels.CreateCachedEntityCustomers",
            "v2_0.changeDeliveryAndReserveModels.RenameDeliveryAddressColumns",
            "v2_0.changeDeliveryAndReserveModels.UpdateDeliveryByCustomersFields",
            "v2_0.changeDeliveryAndReserveModels.UpdateReservesByCustomersFields",
            "v2_1.CreateDeliveryUser",
            "v3_2.ChangeDeliverySettingsStorageType", "v3_2.CreateDefaultCity",
            "v3_3.AddEmptyConception",
            "v3_8.EnsureDefaultDeliveryOrderTypesExistUpgrade",
            "v4_3.OrderCustomerFromDeliveryUpgrade",
            "v6_2.RecreatePayrollIfEmptyUpgrade",
            "v8_0.CorrectDiscountSumsInIseDiscountsUpgrade");

    private UpgradeRunner() {
    }

    public static void main(String[] args) throws Exception {
        // Without an argument the settings are read from upgrade.properties in the working
        // directory.
        int status = run(args.length > 0 ? args[0] : "upgrade.properties");
        // System.exit is called only for a nonzero status.
        if (status != 0) {
            System.exit(status);
        }
    }

    /**
     * Returns 0 when every script ran, 1 when one failed (it is rolled back and not recorded).
     */
    public static int run(@NotNull String settingsPath) throws Exception {
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(settingsPath))) {
            settings.load(reader);
        }
        // The configuration is built and validated before any connection is opened.
        UpgradeScriptsConfiguration configuration = createConfiguration();
        configuration.validateIdUniqueness();

        Properties connectionProperties = new Properties();
        connectionProperties.setProperty("user", settings.getProperty("db.user", ""));
        connectionProperties.setProperty("password", settings.getProperty("db.password", ""));
        // db.url must be set, as a missing value makes startsWith throw NullPointerException; user
        // and password default to empty strings.
        String url = settings.getProperty("db.url");
        if (url.startsWith("jdbc:postgresql:")) {
            // Strings bound where a uuid or a number is compared are left for the server to cast.
            connectionProperties.setProperty("stringtype", "unspecified");
        }
        try (Connection connection = DriverManager.getConnection(url, connectionProperties)) {
            // With auto-commit off, a script's changes and its UpgradeScripts row are committed or
            // rolled back together.
            connection.setAutoCommit(false);
            UpgradeSettings upgradeSettings = new UpgradeSettings(settings, connection);
            LocaleAccessor localeAccessor = new LocaleAccessor(Locale.forLanguageTag(settings.getProperty("locale", "en")));
            // The settings, locale and message source are registered in the service locator before
            // any script runs.
            RestoServiceLocator.register(RestoUpgradeProperties.class, upgradeSettings);
            RestoServiceLocator.register(LocaleAccessor.class, localeAccessor);
            RestoServiceLocator.register(RestoMessageSourceAccessor.class, new RestoMessageSourceAccessor(localeAccessor.getLocale()));
            String edition = settings.getProperty("edition", "");

            ensureUpgradeScriptsTable(connection);
            List<UpgradeScript> scripts = new ArrayList<>();
            // The migration script is added on every run and never recorded, so it runs each time,
            // and always first.
            scripts.add(configuration.getMigrationScript());
            // The executed ids are read once, after the table is ensured, so a newly created table
            // means every script runs.
            Set<String> executed = loadExecutedScripts(connection);
            configuration.getUpgradeScripts().stream().filter(script -> !executed.contains(script.getId())).forEach(scripts::add);
            for (UpgradeScript script : scripts) {
                try {
                    // Each script gets a new context on the same connection.
                    script.setContext(new UpgradeScriptContext(connection, connection.getCatalog(), edition, localeAccessor));
                    runScript(connection, script, upgradeSettings);
                    // Only the migration script is kept out of UpgradeScripts.
                    if (script != configuration.getMigrationScript()) {
                        new QueryBuilder("INSERT INTO UpgradeScripts (ExecutedScript, ExecutionDate) VALUES (?, CURRENT_TIMESTAMP)",
                                script.getId()).executeUpdate(connection);
                    }
                    connection.commit();
                } catch (Exception | LinkageError e) {
                    connection.rollback();
                    LOG.error.format(e, "Upgrade script %s failed; the upgrade is stopped", script.getId());
                    // Scripts committed before the failure stay committed; the failed one is not
                    // recorded, so it is tried again on the next run.
                    return 1;
                }
            }
            // The count includes the migration script.
            LOG.info.format("Upgrade finished: %d scripts run", scripts.size());
            return 0;
        }
    }

    private static void runScript(@NotNull Connection connection, @NotNull UpgradeScript script,
                                  @NotNull RestoUpgradeProperties properties) throws Exception {
        LOG.info.format("Running upgrade script %s", script.getId());
        boolean isPostgres = DBUtil.isPostgreSQL(connection);
        UpgradeScriptContext context = script.getContext();
        Map<String, UpgradeOptions> optionsByTable = new HashMap<>();
        // getAnnotationsByType also reads repeated annotations, one per table; those marked
        // columnsUpdater get no options or index changes here.
        for (AcceleratedUpgrade annotation : script.getClass().getAnnotationsByType(AcceleratedUpgrade.class)) {
            if (!annotation.columnsUpdater()) {
                UpgradeOptions options = properties.getUpgradeOptions(script.getId(), annotation.table(), isPostgres, false);
                optionsByTable.put(annotation.table().toLowerCase(Locale.ROOT), options);
                // Indexes are optimized before the script runs, and what was removed or created is
                // gathered in the context for the restore below.
                context.getAffectedIndexes().add(AcceleratedUpgradesHelper.optimizeIndexes(connection, annotation, script.getId(), options));
            }
        }
        script.runUpgradeScript();
        // Options the script stored in its context replace the annotation ones for the same table;
        // tables are keyed in lower case so that case does not split them.
        context.getOptions().forEach((table, byProcessor) ->
                byProcessor.values().forEach(options -> optionsByTable.put(table.toLowerCase(Locale.ROOT), options)));
        AffectedIndexes affected = context.getAffectedIndexes();
        // A table with no options at all has its indexes restored; otherwise its options decide.
        Predicate<IndexDescription> restore = index -> {
            UpgradeOptions options = optionsByTable.get(index.getTableName().toLowerCase(Locale.ROOT));
            return options == null || options.isRestoreIndexes();
        };
        // Only the removed and created entries whose table passes the predicate are handed to
        // restoreIndexes.
        AcceleratedUpgradesHelper.restoreIndexes(connection, new AffectedIndexes(
                affected.getRemovedIndexes().entrySet().stream().filter(e -> restore.test(e.getKey()))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)),
                affected.getCreatedIndexes().entrySet().stream().filter(e -> restore.test(e.getKey()))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))), script.getId());
    }

    private static void ensureUpgradeScriptsTable(@NotNull Connection connection) throws Exception {
        if (!DBUtil.tableExists(connection, "UpgradeScripts")) {
            DBUtil.execute(connection, String.format(
                    "CREATE TABLE UpgradeScripts (ExecutedScript VARCHAR(100) NOT NULL PRIMARY KEY, ExecutionDate %s, buildNumber %s)",
                    DBUtil.getDateTimeTypeName(connection), DBUtil.getCharTypeName(connection)));
            // Committed at once so that the new table survives the rollback of a later failing
            // script.
            connection.commit();
        }
    }

    @NotNull
    private static Set<String> loadExecutedScripts(@NotNull Connection connection) {
        return DBUtil.executeQuery(connection, "SELECT ExecutedScript FROM UpgradeScripts").stream()
                .map(row -> (String) row[0])
                .collect(Collectors.toCollection(HashSet::new));
    }

    /**
     * The migration script with the boolean columns of upgrades-boolean.xml, and every concrete
     * upgrade script under the release packages, by release, then class name (those of
     * {@link #RUN_FIRST} first in their release).
     */
    @NotNull
    static UpgradeScriptsConfiguration createConfiguration() throws IOException, DocumentException, ReflectiveOperationException {
        List<UpgradeScript> scripts = new ArrayList<>();
        // Only top-level classes in release packages are kept; versions compare as numbers, so
        // v10_0 follows v9_9. Within a release, RUN_FIRST scripts come first, then ordering is by
        // simple name, with the full name breaking ties between subpackages.
        List<ClassPath.ClassInfo> classes = ClassPath.from(UpgradeRunner.class.getClassLoader()).getTopLevelClassesRecursive(SCRIPTS_PACKAGE).stream()
                .filter(info -> RELEASE_PATTERN.matcher(info.getPackageName()).matches())
                .sorted(Comparator.<ClassPath.ClassInfo>comparingInt(info -> release(info, 1))
                        .thenComparingInt(info -> release(info, 2))
                        .thenComparingInt(info -> runFirstRank(info))
                        .thenComparing(ClassPath.ClassInfo::getSimpleName)
                        .thenComparing(ClassPath.ClassInfo::getName))
                .collect(Collectors.toList());
        for (ClassPath.ClassInfo info : classes) {
            Class<?> type = info.load();
            // Interfaces, abstract classes and classes that are not UpgradeScript are skipped.
            if (UpgradeScript.class.isAssignableFrom(type) && !Modifier.isAbstract(type.getModifiers())) {
                // Each script needs a no-argument constructor; setAccessible lets it be
                // non-public, and a missing one throws NoSuchMethodException.
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                scripts.add((UpgradeScript) constructor.newInstance());
            }
        }
        return new UpgradeScriptsConfiguration(new MigrationUpgrade(readBooleanColumns(), new PostgresBlobToByteaUpgrade()), scripts);
    }

    private static int runFirstRank(@NotNull ClassPath.ClassInfo info) {
        // Strips the script package and its dot: resto.db.upgrade.script.v2_1.CreateDeliveryUser
        // becomes v2_1.CreateDeliveryUser, rank 8.
        int rank = RUN_FIRST.indexOf(info.getName().substring(SCRIPTS_PACKAGE.length() + 1));
        // Scripts not listed all share rank 16, the list size, so they follow every listed one.
        return rank < 0 ? RUN_FIRST.size() : rank;
    }

    private static int release(@NotNull ClassPath.ClassInfo info, int group) {
        Matcher matcher = RELEASE_PATTERN.matcher(info.getPackageName());
        // matches() has to run before group(); the classes were filtered by the same pattern, so
        // it succeeds.
        matcher.matches();
        return Integer.parseInt(matcher.group(group));
    }

    @NotNull
    private static List<String> readBooleanColumns() throws IOException, DocumentException {
        try (InputStream stream = UpgradeRunner.class.getResourceAsStream("/upgrades-boolean.xml")) {
            Document document = new SAXReader().read(stream);
            // Only the root's direct column children are read, each text trimmed, in document
            // order.
            return document.getRootElement().elements("column").stream().map(Node::getText).map(String::trim).collect(Collectors.toList());
        }
    }
}
