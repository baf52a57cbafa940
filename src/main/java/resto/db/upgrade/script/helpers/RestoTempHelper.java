/*
 * Ensures an empty RestoTemp table exists. An existing table is truncated; otherwise the table is
 * created with syntax for the detected database. The composite primary key rejects duplicate
 * (requestId, valueId) pairs.
 */
package resto.db.upgrade.script.helpers;

import java.sql.Connection;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.QueryBuilder;

public class RestoTempHelper {

    public static void ensureRestoTempExistsAndEmpty(@NotNull Connection connection) {

        if (DBUtil.tableExists(connection, "RestoTemp")){
            // TRUNCATE removes every row but keeps the table and its key.
            new QueryBuilder(
                    "TRUNCATE TABLE RestoTemp;"
            ).executeUpdate(connection);
        } else if (DBUtil.isPostgreSQL(connection)) {
            // For PostgreSQL, the id columns use the uuid type.
            new QueryBuilder("" +
                "CREATE TABLE RestoTemp(                  \n" +
                "    requestId uuid NOT NULL              \n" +
                "  , valueId   uuid NOT NULL              \n" +
                "  , PRIMARY KEY (requestId, valueId)     \n" +
                ");                                       \n"
            ).executeUpdate(connection);
        } else {
            // Any other database gets UNIQUEIDENTIFIER columns and PRIMARY KEY CLUSTERED, which is
            // SQL Server syntax.
            new QueryBuilder("" +
                "CREATE TABLE RestoTemp(                         \n" +
                "    requestId UNIQUEIDENTIFIER NOT NULL         \n" +
                "  , valueId   UNIQUEIDENTIFIER NOT NULL         \n" +
                "  , PRIMARY KEY CLUSTERED (requestId, valueId)  \n" +
                ");                                              \n"
            ).executeUpdate(connection);
        }
    }
}
