/*
 * Moves order payment events and item sale events that belong to one order but carry different
 * timestamps onto a single date. Matching pairs go into a scratch table, a target date is chosen
 * per row, and then both event tables are updated from it. The scratch table is dropped before the
 * run and again in the finally block, so an early return or a failed statement leaves none behind.
 */
package resto.db.upgrade.script.v4_3;

import java.sql.Connection;

import org.intellij.lang.annotations.Language;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.utils.log4j.RestoLogger;

public class FixImportedFromRKeeperOrderDatesUpgrade extends UpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    private static final String TEMP_TABLE_NAME = "tmpFixImportedFromRKeeperOrderDatesUpgrade";

    /**
     * SELECT INTO creates the scratch table with one row per payment/sale pair of the same order
     * whose timestamps differ, joined to the session's 'CSE' user action event. resultDate starts
     * as the payment's day, with the time cut off by the cast to DATE.
     */
    @Language("SQL")
    private static final String SQL_GENERATE_TEMP_TABLE = "SELECT DISTINCT \n" +
            "   ope.\"order\" AS \"orderId\",\n" +
            "   ope.id AS \"opeId\",\n" +
            "   ope.\"date\" AS \"opeDate\",\n" +
            "   ise.\"date\" AS \"iseDate\",\n" +
            "   CAST(cse.\"date\" AS DATE) AS \"cseDate\",\n" +
            "   CAST(ope.\"date\" AS DATE) AS \"roundedOpeDate\",\n" +
            "   CAST(ise.\"date\" AS DATE) AS \"roundedIseDate\",\n" +
            "   CAST(ope.\"date\" AS DATE) AS \"resultDate\"\n" +
            "INTO " + TEMP_TABLE_NAME + "\n" +
            "FROM OrderPaymentEvent ope\n" +
            "JOIN ItemSaleEvent ise\n" +
            "   ON ope.\"order\" = ise.orderId AND ope.\"date\" <> ise.\"date\"\n" +
            "JOIN UserActionEvent cse\n" +
            "   ON cse.\"session_id\" = ope.\"session_id\" AND cse.dtype='CSE';\n";

    /**
     * If any pair of an order falls on different days, every row of that order takes the CSE
     * event's day. Example: a payment at 10:15 and a sale at 09:50 on the same day keep resultDate
     * as that day at midnight.
     */
    @Language("SQL")
    private static final String SQL_SET_RESULT_DATE = "UPDATE " + TEMP_TABLE_NAME + "\n" +
            "   SET \"resultDate\" = \"cseDate\"\n" +
            "   WHERE \"orderId\" IN (SELECT \"orderId\" FROM " + TEMP_TABLE_NAME + " WHERE \"roundedOpeDate\" <> \"roundedIseDate\");\n";

    /**
     * Payment rows are matched by id and by their recorded timestamp, so a row whose date has
     * already changed is left alone.
     */
    @Language("SQL")
    private static final String SQL_UPDATE_ORDER_PAYMENT_EVENTS = "UPDATE OrderPaymentEvent\n" +
            "SET date = \"resultDate\"\n" +
            "FROM (SELECT \"opeId\", \"resultDate\", \"opeDate\" FROM " + TEMP_TABLE_NAME + "   " +
            "WHERE \"opeDate\" <> \"resultDate\") tmp\n" +
            "WHERE \"id\" = tmp.\"opeId\" AND \"date\" = tmp.\"opeDate\";";

    /**
     * The scratch table holds no sale id, so sale events are matched by order and exact original
     * timestamp.
     */
    @Language("SQL")
    private static final String SQL_UPDATE_ITEM_SALE_EVENTS = "UPDATE ItemSaleEvent\n" +
            "SET date = tmp.\"resultDate\"\n" +
            "FROM (SELECT \"orderId\", \"resultDate\", \"iseDate\" FROM " + TEMP_TABLE_NAME +
            " WHERE \"iseDate\" <> \"resultDate\") tmp\n" +
            "WHERE ItemSaleEvent.orderId = tmp.\"orderId\" AND ItemSaleEvent.\"date\" = tmp.\"iseDate\";";

    @Override
    public void runUpgradeScript() throws Exception {
        Connection conn = getConnection();

        // SELECT INTO cannot create a table that already exists, so a table left by an earlier
        // failed run is removed first.
        if (DBUtil.tableExists(conn, TEMP_TABLE_NAME)) {
            DBUtil.dropTable(conn, TEMP_TABLE_NAME);
        }

        try {
            DBUtil.execute(conn, SQL_GENERATE_TEMP_TABLE);
            // An empty table means no order has a payment and a sale with differing timestamps.
            if (DBUtil.isEmptyTable(conn, TEMP_TABLE_NAME)) {
                LOG.info("All item sale events' dates are equal to the corresponding order payment events' dates. "
                        + "Everything OK, nothing to fix.");
                return;
            }
            DBUtil.execute(conn, SQL_SET_RESULT_DATE);
            executeUpdate(SQL_UPDATE_ORDER_PAYMENT_EVENTS);
            executeUpdate(SQL_UPDATE_ITEM_SALE_EVENTS);
        } finally {
            if (DBUtil.tableExists(conn, TEMP_TABLE_NAME)) {
                DBUtil.dropTable(conn, TEMP_TABLE_NAME);
            }
        }
    }
}
