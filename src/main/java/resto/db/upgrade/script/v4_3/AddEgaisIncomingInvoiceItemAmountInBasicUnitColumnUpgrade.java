/*
 * Adds amountInBasicUnit to EgaisIncomingInvoiceItem when that table exists. It then fills the
 * column from amount on every row where it is still null.
 */
package resto.db.upgrade.script.v4_3;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddEgaisIncomingInvoiceItemAmountInBasicUnitColumnUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        final String table = "EgaisIncomingInvoiceItem";
        final String newColumn = "amountInBasicUnit";
        String numericType = DBUtil.getNumericTypeWithPrecision(getConnection());

        if (!DBUtil.tableExists(getConnection(), table)) {
            return;
        }
        DBUtil.createColumnIfNotExists(getConnection(), table, newColumn, numericType);

        // Example: a row with amount 5 and amountInBasicUnit null gets 5. Rows that already hold a
        // value keep it, so a second run changes nothing.
        String updateSql = String.format("UPDATE %s SET %s = amount WHERE %s IS NULL", table, newColumn, newColumn);
        DBUtil.execute(getConnection(), updateSql);
    }
}
