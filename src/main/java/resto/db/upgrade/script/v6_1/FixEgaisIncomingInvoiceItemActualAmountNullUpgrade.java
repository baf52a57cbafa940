/*
 * Sets actualAmount to 0 wherever it is null in EgaisIncomingInvoiceItem; it returns at once if
 * the table is absent, and rows that already have a value are left alone.
 */
package resto.db.upgrade.script.v6_1;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class FixEgaisIncomingInvoiceItemActualAmountNullUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "EgaisIncomingInvoiceItem")) {
            return;
        }

        executeUpdate(
                "UPDATE EgaisIncomingInvoiceItem  \n" +
                "   SET actualAmount = 0          \n" +
                " WHERE actualAmount IS NULL      \n");
    }
}
