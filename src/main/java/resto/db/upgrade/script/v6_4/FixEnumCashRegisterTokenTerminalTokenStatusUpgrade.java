/*
 * Converts CashRegisterToken.status from single-digit codes to their names. The script exits
 * quietly if the table or the column is missing. It widens the column to char(32) so that the text
 * values fit, then rewrites the rows.
 */
package resto.db.upgrade.script.v6_4;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class FixEnumCashRegisterTokenTerminalTokenStatusUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {

        // проверка существования таблицы
        if (!DBUtil.tableExists(getConnection(), "CashRegisterToken")) {
            return;
        }

        // проверка существования столбца
        if (!DBUtil.columnExists(getConnection(), "CashRegisterToken", "status")) {
            return;
        }

        // The column has to be widened before the UPDATE, because 'REVOKED' and 'DELETED' do not
        // fit in a column sized for a single digit.
        DBUtil.alterColumnIfExists(getConnection(), "CashRegisterToken", "status", "char(32)", true);

        // The WHERE clause is needed because the CASE has no ELSE: without it, rows already
        // holding 'VALID' and the like would be set to NULL, and with it a repeated run changes
        // nothing.
        executeUpdate(
                "UPDATE CashRegisterToken            \n" +
                "   SET status = CASE status         \n" +
                "           WHEN '0' THEN 'VALID'    \n" +
                "           WHEN '1' THEN 'REVOKED'  \n" +
                "           WHEN '2' THEN 'DELETED'  \n" +
                "       END                          \n" +
                " WHERE status IN ('0', '1', '2')    \n" +
                ";                                   \n");
    }
}
