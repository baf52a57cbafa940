/*
 * Ensures IncomingInvoice has a manualDueDate column of the database's boolean type, using the
 * database's false literal as its value.
 */
package resto.db.upgrade.script.v2_2;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class IncomingInvoiceDueDateIntroduction extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        final String bit = DBUtil.getBooleanTypeName(getConnection());
        final String bitDefaultValue = DBUtil.getBooleanValue(getConnection(), false);

        DBUtil.fillColumn(getConnection(), "IncomingInvoice", "manualDueDate", bit, false, bitDefaultValue);
    }
}
