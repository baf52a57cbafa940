/*
 * Checks whether the database was recorded for a different vendor than the one the connection now
 * uses, and if it now runs on PostgreSQL, converts its schema. runUpgradeScript reads the stored
 * vendor from DBVersion.dbVendor, compares it with the live connection's vendor and picks a
 * migration only when they differ. The PostgreSQL migration first turns each configured column
 * into BOOL, then passes this script's context to the injected blob upgrade and runs it. A move to
 * mssql always throws.
 */
package resto.db.upgrade.migrate;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.script.v4_4.PostgresBlobToByteaUpgrade;
import resto.utils.log4j.RestoLogger;

import static com.google.common.collect.Lists.newArrayList;
import static resto.db.DBUtil.callQuery;
import static resto.db.DBUtil.columnExists;
import static resto.db.DBUtil.execute;
import static resto.db.DBUtil.getColumnType;
import static resto.db.DBUtil.isPostgreSQL;
import static resto.db.DBUtil.tableExists;

/**
 * Script for upgrading between databases vendors
 */
public class MigrationUpgrade extends UpgradeScript {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    private static final String MSSQL_VENDOR = "mssql";
    private static final String POSTGRES_VENDOR = "postgres";

    private List<String> columnsList;
    private PostgresBlobToByteaUpgrade postgresBlobToByteaUpgrade;

    public MigrationUpgrade(List<String> columnsList,
                            PostgresBlobToByteaUpgrade postgresBlobToByteaUpgrade) {
        // The caller's list is copied, so later changes to it do not affect which columns get
        // converted; each entry must look like "table.column".
        this.columnsList = newArrayList(columnsList);
        this.postgresBlobToByteaUpgrade = postgresBlobToByteaUpgrade;
    }

    @Override
    public void runUpgradeScript() throws Exception {
        // The default is mssql when DBVersion or its dbVendor column is missing. For example, a
        // PostgreSQL connection with no DBVersion table compares "mssql" with "postgres" and runs
        // the PostgreSQL migration.
        String dbVendorFromDatabase = MSSQL_VENDOR;
        if (tableExists(getConnection(), "DBVersion") && columnExists(getConnection(), "DBVersion", "dbVendor")) {
            dbVendorFromDatabase = getDbVendorFromDatabase();
            if (StringUtils.isEmpty(dbVendorFromDatabase)) {
                LOG.warn.format("Null or empty DBVersion.dbVendor. Assuming 'mssql'");
                dbVendorFromDatabase = MSSQL_VENDOR;
            }
        }


        String currentDbVendor = MSSQL_VENDOR;
        if (isPostgreSQL(getConnection())) {
            currentDbVendor = POSTGRES_VENDOR;
        }

        // When the stored and live vendors match, the upgrade does nothing.
        if (!Objects.equals(dbVendorFromDatabase, currentDbVendor)) {
            switch (currentDbVendor) {
                case MSSQL_VENDOR:
                    migrateToMssql();
                    break;
                case POSTGRES_VENDOR:
                    migrateToPostgres();
                    break;
                default:
                    log().warn.format("Bad current vendor: %s", currentDbVendor);
            }
        }
    }

    private void migrateToMssql() {
        throw RestoException.format("Migration from postgres to mssql not supported now.");
    }

    private void migrateToPostgres() {
        migrateBooleanColumns();
        migrateBlobColumns();
    }

    private void migrateBooleanColumns() {
        for (String tableColumn : columnsList) {
            // The split is on a literal dot: "Orders.paid" gives ["Orders", "paid"]. "a.b.c" or an
            // entry with no dot throws, and the remaining entries are not processed.
            String[] split = tableColumn.split("\\.");
            if (split.length != 2) {
                throw RestoException.format("Bad column info, check upgrades-boolean.xml: %s", (Object) tableColumn);
            }

            tryConvertFieldToBoolean(split[0], split[1]);
        }
    }

    private void migrateBlobColumns() {
        try {
            // The delegate gets this script's context before it runs, so both work through the
            // same upgrade context.
            postgresBlobToByteaUpgrade.setContext(getContext());
            postgresBlobToByteaUpgrade.runUpgradeScript();
        } catch (Exception ex) {
            // Checked exceptions from the delegate come back as a RestoException.
            throw RestoException.rethrow(ex);
        }
    }

    private void tryConvertFieldToBoolean(String tableName, String oldFieldName) {
        // A missing table or column, or one whose type is already "bool", is skipped, so a second
        // run leaves converted columns untouched.
        if (tableExists(getConnection(), tableName) &&
                columnExists(getConnection(), tableName, oldFieldName)
                && !"bool".equals(getColumnType(getConnection(), tableName, oldFieldName))) {
            log().info(String.format("Trying to convert int to boolean for %s.%s", tableName, oldFieldName));
            // The old default is dropped before the type change; otherwise PostgreSQL would have
            // to cast it to BOOL as part of ALTER TYPE.
            String dropDefaulValueQuery = String.format("ALTER TABLE %s ALTER %s DROP DEFAULT", tableName, oldFieldName);
            if (log().isDebugEnabled()) {
                log().debug(String.format("Drop default value statement: %s", dropDefaulValueQuery));
            }
            execute(getConnection(), dropDefaulValueQuery);
            // The mapping is 0 to FALSE, 1 to TRUE, and NULL stays NULL. The CASE has no ELSE, so
            // any other value, such as 2, becomes NULL. Table and column names go into the SQL
            // unquoted.
            String convertQuery = String.format("ALTER TABLE %s                   \n" +
                            "ALTER %s TYPE BOOL               \n" +
                            "USING                            \n" +
                            "CASE                             \n" +
                            "   WHEN %s = 0 THEN FALSE        \n" +
                            "   WHEN %s = 1 THEN TRUE         \n" +
                            "   WHEN %s IS NULL THEN NULL     \n" +
                            "END                              \n",
                    tableName, oldFieldName, oldFieldName, oldFieldName, oldFieldName);
            if (log().isDebugEnabled()) {
                log().debug(String.format("Convert values statement: %s", convertQuery));
            }
            execute(getConnection(), convertQuery);
        }

    }

    @Nullable
    private String getDbVendorFromDatabase() {
        // Only the first row is read; an empty table yields null, which the caller treats as
        // mssql.
        return callQuery(getConnection(),
                "SELECT dbVendor FROM DBVersion",
                rs -> rs.next() ? rs.getString(1) : null);
    }
}
