/*
 * On PostgreSQL, converts the data columns of SavedImage and DataItem from oid large-object
 * references to bytea values, then unlinks large objects that no oid or lo column still
 * references. Each conversion copies the object contents into a new bytea column and drops the old
 * oid column. For this reason vacuumlo runs after both conversions, when the copied objects are no
 * longer referenced and can be removed. On other databases the script only logs a message.
 */
package resto.db.upgrade.script.v4_4;

import org.intellij.lang.annotations.Language;

import resto.RestoException;
import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

public class PostgresBlobToByteaUpgrade extends UpgradeScript {
    /**
     * Produces, as a single string in the column "sql", a query that counts lo_unlink calls over
     * pg_largeobject_metadata for objects whose oid appears in none of the oid or lo columns
     * outside the system schemas. The "WHERE 1 = 1" lets each generated condition start with AND.
     */
    @Language("SQL")
    public static final String LO_UNLINK_GENERATE_SQL =
            "SELECT CONCAT(E'SELECT COUNT(lo_unlink(plom.oid)) c\\n'              \n" +
            "            , E'  FROM pg_catalog.pg_largeobject_metadata plom\\n'   \n" +
            "            , E' WHERE 1 = 1\\n'                                     \n" +
            "            , string_agg(CONCAT('   AND plom.oid NOT IN (SELECT \"'  \n" +
            "                              , column_name                          \n" +
            "                              , '\" FROM \"'                         \n" +
            "                              , table_name                           \n" +
            "                              , '\")'), E'\\n')) \"sql\"             \n" +
            "  FROM information_schema.columns                                    \n" +
            " WHERE table_schema NOT IN ('pg_catalog', 'information_schema')      \n" +
            "   AND data_type IN ('oid', 'lo');                                   \n" +
            "";

    @Override
    public void runUpgradeScript() throws Exception {
        if (DBUtil.isPostgreSQL(getConnection())) {
            convertOidToByteA("SavedImage", "data");
            convertOidToByteA("DataItem", "data");
            vacuumlo();
        }
        else {
            log().info("Current database is not PostgreSQL. Nothing to do");
        }
    }

    /**
     * Converts blob column from oid to bytea
     */
    private boolean convertOidToByteA(String tableName, String columnName) {
        // Returns false and does nothing when the table or column is missing or the column is
        // already bytea. Any type other than oid or bytea stops the upgrade with an exception.
        // True means a conversion took place.
        if (!DBUtil.tableExists(getConnection(), tableName)) {
            return false;
        }

        if (!DBUtil.columnExists(getConnection(), tableName, columnName)) {
            return false;
        }

        String currentType = DBUtil.getColumnType(getConnection(), tableName, columnName);
        switch (currentType) {
            case "oid":
                break;
            case "bytea":
                log().info(String.format("Column %s.%s already has type bytea. Nothing to do", tableName, columnName));
                return false;
            default:
                throw RestoException.format("Unsupported type of column %s.%s: %s", tableName, columnName, currentType);
        }
        log().info(String.format("Converting %s.%s from type oid to bytea...", tableName, columnName));
        // The old column is renamed (data becomes dataoid), so the new bytea column can take the
        // original name while the oid values stay readable for the copy.
        String tempColumnName = columnName + "oid";
        DBUtil.renameColumn(getConnection(), tableName, columnName, tempColumnName);
        DBUtil.createColumn(getConnection(), tableName, columnName, "bytea", true);
        try {
            executeUpdate(String.format("UPDATE %s SET %s = lo_get(%s)", tableName, columnName, tempColumnName));
        }
        catch (RuntimeException e) {
            // If lo_get fails, the copy is retried with loread over lo_open on the same oid.
            log().warn.format(e, "Error while converting column %s.%s from oid to bytea. Executing workaround statement...", tableName, columnName);
            executeUpdate(String.format("UPDATE %s SET %s = loread(lo_open(%s, 262144), 268435457)", tableName, columnName, tempColumnName));
        }
        // Rows whose copy produced null, including rows with a null oid, get an empty bytea value,
        // and their count is logged as lost blobs.
        int r = executeUpdate(String.format("UPDATE %s SET %s = '' WHERE %s IS NULL", tableName, columnName, columnName));
        if (r > 0) {
            log().warn.format("%d blobs have been lost before upgrade", r);
        }
        DBUtil.alterColumnIfExists(getConnection(), tableName, columnName, "bytea", true);
        // Dropping the oid column removes this table's reference to the large objects, which
        // leaves them for vacuumlo to unlink.
        DBUtil.dropColumn(getConnection(), tableName, tempColumnName);
        return true;
    }

    /**
     * Unlinks all large objects that are not referenced from any oid or lo column.
     */
    private void vacuumlo() {
        // The first query returns the generated SQL text; the second runs that text and reads its
        // single count.
        String sql = (String) new QueryBuilder(LO_UNLINK_GENERATE_SQL)
                .uniqueResultStrict(getConnection());

        int deleted = ((Number) new QueryBuilder(sql)
                .uniqueResultStrict(getConnection())).intValue();

        log().info(String.format("Query unlinked %d orphan blob entries:%n%s", deleted, sql));
    }
}
