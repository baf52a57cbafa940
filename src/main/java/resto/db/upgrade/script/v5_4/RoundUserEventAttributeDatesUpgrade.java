/*
 * Rounds the millisecond part of the date column in UserEvent and UserEventAttribute on PostgreSQL
 * so that its last digit becomes 0, 3 or 7, or carries to the next ten. runUpgradeScript checks
 * the database kind, then tryTrimDates checks the table and column and runs one formatted UPDATE.
 */
package resto.db.upgrade.script.v5_4;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class RoundUserEventAttributeDatesUpgrade extends UpgradeScript {


  /* 0 -> 00.000
     1 -> 00.000
     2 -> 00.003
     3 -> 00.003
     4 -> 00.003
     5 -> 00.007
     6 -> 00.007
     7 -> 00.007
     8 -> 00.007
     9 -> 00.010
  */
  // @formatter:off
  private static final String DATE_TRUNC_MSSQL_PART =
               "           date_trunc('minute', %2$s) + make_interval(secs := 0.001 * (                                           \n" +
               "                 DIV(EXTRACT(MILLISECONDS FROM %2$s)::integer, 10) * 10                                           \n" +
               "               + (ARRAY[0, 0, 3, 3, 3, 7, 7, 7, 7, 10])[MOD(EXTRACT(MILLISECONDS FROM %2$s)::integer, 10) + 1]))  \n";

  /**
   * %1$s is the table and %2$s the column. WHERE repeats the rounding so already rounded rows are
   * skipped. Example: 12:34:05.126 gives 5126 ms, DIV gives 5120, MOD gives 6, array element 7
   * adds 7, so the value becomes 12:34:05.127.
   */
  private static final String UPDATE_USEREVENT_DATE_MSSQL =
               "UPDATE %1$s               \n" +
               "   SET %2$s =             \n" +
               DATE_TRUNC_MSSQL_PART +
               " WHERE %2$s <>            \n" +
               DATE_TRUNC_MSSQL_PART;

  // @formatter:on

  @Override
  public void runUpgradeScript() throws Exception {
    // The rounding expression uses PostgreSQL-only syntax (make_interval, ARRAY, ::integer).
    if (!DBUtil.isPostgreSQL(getConnection())) {
      log().info("It is not postgresql, nothing to do");
      return;
    }
    tryTrimDates("UserEvent", "date");
    tryTrimDates("UserEventAttribute", "date");
  }

  /**
   * A missing table or column is skipped silently, so each table is handled independently.
   */
  private void tryTrimDates(String tableName, String columnName) {
    if (!DBUtil.tableExists(getConnection(), tableName)) {
      return;
    }
    if (!DBUtil.columnExists(getConnection(), tableName, columnName)) {
      return;
    }
    executeUpdate(String.format(UPDATE_USEREVENT_DATE_MSSQL, tableName, columnName));
  }
}
