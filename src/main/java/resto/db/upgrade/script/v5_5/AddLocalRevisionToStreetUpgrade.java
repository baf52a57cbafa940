/*
 * Adds revisionPart, timestamp and timestampId columns to Street when missing and fills their NULL
 * rows, with separate SQL for PostgreSQL and SQL Server. Each UPDATE is limited to rows where its
 * column is NULL, so values filled earlier are kept.
 */
package resto.db.upgrade.script.v5_5;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

public class AddLocalRevisionToStreetUpgrade extends UpgradeScript {
  @NotNull
  @Override
  public String getId() {
    // Returns a fixed id string instead of the inherited one.
    return "AddLocalRevisionToStreetUpgrade";
  }


  @Override
  public void runUpgradeScript() throws Exception {
    // The guid column type depends on the database and is resolved once for timestampId.
    String guidTypeName = DBUtil.getGuidTypeName(getConnection());

    //Заполним revisionPart в Street положительным числом, полученным из id
    DBUtil.createColumnIfNotExists(getConnection(), "Street", "revisionPart", "int");
    // revisionPart is derived from the row's id through a database-specific clause, with 99999999
    // passed as its bound.
    String numberSelectClause = DBUtil.getColumnToPositiveNumberSelectClause(getConnection(), "id", 99999999);

    new QueryBuilder(
      "UPDATE Street                                   \n" +
        "SET    revisionPart = " + numberSelectClause +"\n" +
        "WHERE  revisionPart IS NULL;                    \n"
    ).execute(getConnection());

    //Проставляем таймштамп изменения заглушку
    DBUtil.createColumnIfNotExists(getConnection(), "Street", "timestamp", "int");

    // Unlike Customer, rows without lastModifyNode get the current epoch seconds and rows with it
    // get the constant 1. For example, a street with lastModifyNode set ends with timestamp 1.
    if (DBUtil.isPostgreSQL(this.getConnection())){
      new QueryBuilder(
        "UPDATE Street                                       \n" +
          "SET    timestamp = CASE WHEN lastModifyNode IS NULL \n" +
          "           THEN EXTRACT(EPOCH FROM NOW())           \n" +
          "           ELSE 1                                   \n" +
          "           END                                      \n" +
          "WHERE  timestamp IS NULL;                           \n"
      ).execute(getConnection());
    }
    else {
      // SQL Server form: DATEDIFF from 1970-01-01 in seconds stands for the epoch, and the
      // brackets quote the timestamp column name.
      new QueryBuilder(
        "UPDATE Street                                          \n" +
          "SET    [timestamp] = CASE WHEN lastModifyNode IS NULL  \n" +
          "           THEN DATEDIFF(s, '1970-01-01', GETDATE())   \n" +
          "           ELSE 1                                      \n" +
          "           END                                         \n" +
          "WHERE  [timestamp] IS NULL; \n"
      ).execute(getConnection());
    }

    //Проставляем guid-заглушку timestampId
    DBUtil.createColumnIfNotExists(getConnection(), "Street", "timestampId", guidTypeName);

    // Each NULL row gets its own random guid: uuid_generate_v4 on PostgreSQL, NEWID on SQL Server.
    if (DBUtil.isPostgreSQL(this.getConnection())){
      new QueryBuilder(
        "UPDATE Street                           \n" +
          "SET    timestampId = uuid_generate_v4() \n" +
          "WHERE  timestampId IS NULL;             \n"
      ).execute(getConnection());
    }
    else {
      new QueryBuilder(
        "UPDATE Street                   \n" +
          "SET    [timestampId] = NEWID()  \n" +
          "WHERE  [timestampId] IS NULL;   \n"
      ).execute(getConnection());
    }
  }
}
