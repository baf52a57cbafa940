/*
 * Adds the revenueDebitAccount column to OutgoingService, fills it in two passes, and then logs
 * the documents that still have no value. The first pass copies the target account of the
 * document's OSRV accounting transaction. The second fills the remaining nulls with a fixed
 * account chosen from the role flags of the user referenced as supplier. The order matters: the
 * second pass only touches rows the first left null, so transaction data takes precedence.
 */
package resto.db.upgrade.script.v3_9;

import java.sql.Date;

import org.intellij.lang.annotations.Language;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.utils.DateUtils;

public class OutgoingServiceRevenueDebitAccountUpgrade extends UpgradeScript {

    /**
     * The WHERE clause excludes rows that already hold the same account, so running the statement
     * again rewrites nothing.
     */
    @Language("SQL")
    private static final String SET_ACCOUNT_BY_TRANSACTIONS_SQL =
            "UPDATE os                                                  \n" +
            "   SET os.revenueDebitAccount = at.to_account              \n" +
            "  FROM OutgoingService os                                  \n" +
            "  JOIN AccountingTransaction at ON (os.id = at.documentId) \n" +
            " WHERE at.type = 'OSRV'                                    \n" +
            "   AND (os.revenueDebitAccount IS NULL OR                  \n" +
            "        os.revenueDebitAccount <> at.to_account);          \n";

    /**
     * Reads each User entity's stored XML and maps its flags to an account in priority order:
     * supplier, then client, then employee. For example, a user with both client and employee set
     * to true gets the client account. Users with none of the flags get NULL and are filtered out
     * by the last condition, which leaves their outgoing services unchanged.
     */
    @Language("SQL")
    private static final String SET_DEFAULT_ACCOUNT_BY_USER_TYPE_SQL =
            "UPDATE os                                                                                    \n" +
            "   SET os.revenueDebitAccount = ua.account                                                   \n" +
            "  FROM OutgoingService os                                                                    \n" +
            "  JOIN (SELECT id userId,                                                                    \n" +
            "               CAST(xml AS XML).value('(/r/name)[1]', 'varchar(max)') name,                  \n" +
            "               CAST(CASE                                                                     \n" +
            "                    WHEN CAST(xml AS XML).value('(/r/supplier)[1]', 'varchar(max)') = 'true' \n" +
            "                    THEN '56729828-f09b-d58e-04be-ed0f2e4e10e1'                              \n" +
            "                    WHEN CAST(xml AS XML).value('(/r/client)[1]', 'varchar(max)') = 'true'   \n" +
            "                    THEN 'ed1c9cec-016a-f2f8-f404-1b9f8fbfb52d'                              \n" +
            "                    WHEN CAST(xml AS XML).value('(/r/employee)[1]', 'varchar(max)') = 'true' \n" +
            "                    THEN '13000ead-41f0-d569-d85c-704242cc91f5'                              \n" +
            "                    ELSE NULL                                                                \n" +
            "                    END AS uniqueidentifier) account                                         \n" +
            "        FROM entity                                                                          \n" +
            "        WHERE type = 'User') ua                                                              \n" +
            "    ON os.supplier = ua.userId                                                               \n" +
            " WHERE os.revenueDebitAccount IS NULL                                                        \n" +
            "   AND ua.account IS NOT NULL;                                                               \n";

    /**
     * Selects the rows that neither pass could fill, which feed the warning log.
     */
    @Language("SQL")
    private static final String CHECK_ACCOUNT_IS_NULL_SQL =
            "SELECT id, dateIncoming, documentNumber FROM OutgoingService WHERE revenueDebitAccount IS NULL";

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "OutgoingService"))
            return;

        // The column has to exist before both updates refer to it, and creating it only if absent
        // keeps a rerun from failing.
        DBUtil.createColumnIfNotExists(getConnection(), "OutgoingService", "revenueDebitAccount", "uniqueidentifier");
        executeUpdate(SET_ACCOUNT_BY_TRANSACTIONS_SQL);
        executeUpdate(SET_DEFAULT_ACCOUNT_BY_USER_TYPE_SQL);
        warnWhenAccountNotFound();
    }

    private void warnWhenAccountNotFound() {
        new QueryBuilder(CHECK_ACCOUNT_IS_NULL_SQL)
                .executeQuery(getConnection(), rs -> {
                    // When no rows are left, nothing is logged. Otherwise the cursor already
                    // points at the first row, which is why a do-while loop follows instead of a
                    // while loop.
                    if (!rs.next())
                        return;

                    StringBuilder info = new StringBuilder();
                    do {
                        String id = rs.getString("id");
                        Date dateIncoming = rs.getDate("dateIncoming");
                        String documentNumber = rs.getString("documentNumber");
                        // Each row becomes one line with its date, number and id, so a single
                        // warning lists every unresolved document.
                        info.append(String.format("date=%s documentNumber=%s id=%s%n",
                                DateUtils.DATE_FORMAT.format(dateIncoming), documentNumber, id));
                    } while (rs.next());
                    log().warn.format("Could not find revenue debit account for the following outgoing services:%n%s", info);
                });
    }
}
