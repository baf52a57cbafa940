/*
 * Adds revisionPart, timestamp, dateCreated and timestampId columns to Customer when missing and
 * fills their NULL rows. Each UPDATE touches only rows where its column is NULL, so a repeated run
 * leaves filled rows as they are. PostgreSQL and SQL Server get separate SQL for epoch seconds and
 * new guids.
 */
package resto.db.upgrade.script.v5_5;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

public class AddLocalRevisionToCustomerUpgrade extends UpgradeScript {
  @NotNull
  @Override
  public String getId() {
    // Returns a fixed id string instead of the inherited one.
    return "AddLocalRevisionToCustomerUpgrade";
  }


  @Override
  public void runUpgradeScript() throws Exception {
    // The guid column type depends on the database and is resolved once for the timestampId
    // column.
    String guidTypeName = DBUtil.getGuidTypeName(getConnection());

    //Заполним revisionPart в Customer положительным числом, полученным из id
    DBUtil.createColumnIfNotExists(getConnection(), "Customer", "revisionPart", "int");
    // revisionPart is filled from the row's id through a database-specific clause, with 99999999
    // passed as its bound.
    String numberSelectClause = DBUtil.getColumnToPositiveNumberSelectClause(getConnection(), "id", 99999999);

    new QueryBuilder(
      "UPDATE Customer                                 \n" +
      "SET    revisionPart = " + numberSelectClause + "\n" +
      "WHERE  revisionPart IS NULL;                    \n"
    ).execute(getConnection());

    //Проставляем таймштамп изменения заглушку
    DBUtil.createColumnIfNotExists(getConnection(), "Customer", "timestamp", "int");

    String dateType = DBUtil.getDateTimeTypeName(getConnection());
    // dateCreated is created before the timestamp fill because the CASE reads it.
    DBUtil.createColumnIfNotExists(getConnection(), "Customer", "dateCreated", dateType);

    // timestamp holds epoch seconds: a row with both lastModifyNode and dateCreated gets its
    // creation time, for example 1970-01-02 00:00 gives 86400, and every other row gets the
    // current time.
    if (DBUtil.isPostgreSQL(this.getConnection())){
      new QueryBuilder(
        "UPDATE Customer                                     \n" +
        "SET    timestamp = CASE                             \n" +
        "           WHEN lastModifyNode IS NOT NULL          \n" +
        "            AND dateCreated IS NOT NULL             \n" +
        "           THEN EXTRACT(EPOCH FROM dateCreated)     \n" +
        "           ELSE EXTRACT(EPOCH FROM NOW())           \n" +
        "           END                                      \n" +
        "WHERE  timestamp IS NULL;                           \n"
      ).execute(getConnection());
    }
    else {
      // SQL Server form: DATEDIFF in seconds from 1970-01-01 gives the same epoch value, and the
      // brackets quote the timestamp column name.
      new QueryBuilder(
        "UPDATE Customer                                        \n" +
        "SET    [timestamp] = CASE                              \n" +
        "           WHEN lastModifyNode IS NOT NULL             \n" +
        "            AND dateCreated IS NOT NULL                \n" +
        "           THEN DATEDIFF(s, '1970-01-01', dateCreated) \n" +
        "           ELSE DATEDIFF(s, '1970-01-01', GETDATE())   \n" +
        "           END                                         \n" +
        "WHERE  [timestamp] IS NULL;                            \n"
      ).execute(getConnection());
    }

    //Проставляем guid-заглушку timestampId
    DBUtil.createColumnIfNotExists(getConnection(), "Customer", "timestampId", guidTypeName);

    // Each NULL row gets its own random guid: uuid_generate_v4 on PostgreSQL, NEWID on SQL Server.
    if (DBUtil.isPostgreSQL(this.getConnection())){
      new QueryBuilder(
        "UPDATE Customer                         \n" +
        "SET    timestampId = uuid_generate_v4() \n" +
        "WHERE  timestampId IS NULL;             \n"
      ).execute(getConnection());
    }
    else {
      new QueryBuilder(
        "UPDATE Customer                 \n" +
        "SET    [timestampId] = NEWID()  \n" +
        "WHERE  [timestampId] IS NULL;   \n"
      ).execute(getConnection());
    }
  }
}
