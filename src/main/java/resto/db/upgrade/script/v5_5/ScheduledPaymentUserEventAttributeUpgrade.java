/*
 * Renames two UserEventAttribute names, paymentRequestNumber to requestNumber and
 * paymentRequestName to requestName, and skips the work when the table or its name column does not
 * exist.
 */
package resto.db.upgrade.script.v5_5;

import org.intellij.lang.annotations.Language;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class ScheduledPaymentUserEventAttributeUpgrade extends UpgradeScript {

    @Language("SQL")
    private static final String REQUEST_NUMBER = "" +
        "UPDATE UserEventAttribute                                          \n" +
        "   SET name = 'requestNumber' WHERE name = 'paymentRequestNumber'  \n";

    @Language("SQL")
    private static final String REQUEST_NAME = "" +
        "UPDATE UserEventAttribute                                          \n" +
        "   SET name = 'requestName'   WHERE name = 'paymentRequestName'    \n";

    @Override
    public void runUpgradeScript() throws Exception {
        // Both guards are needed because the UPDATEs name the table and the column directly and
        // would fail without them.
        if (!DBUtil.tableExists(getConnection(), "UserEventAttribute")) return;
        if (!DBUtil.columnExists(getConnection(), "UserEventAttribute", "name")) return;

        executeUpdate(REQUEST_NUMBER);
        executeUpdate(REQUEST_NAME);
    }
}
