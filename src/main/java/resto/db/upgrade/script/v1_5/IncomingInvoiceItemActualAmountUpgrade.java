/*
 * Fills the actualAmount column of IncomingInvoiceItem from its amount column via
 * DBUtil.fillColumn, using the database's numeric type with precision.
 */
package resto.db.upgrade.script.v1_5;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Заполняет фактическое количество в строках приходной накладной значением количества
 */
public class IncomingInvoiceItemActualAmountUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        // The type name is asked from the connection's database rather than hard-coded, since it
        // can differ between databases.
        String numericType = DBUtil.getNumericTypeWithPrecision(getConnection());
        DBUtil.fillColumn(getConnection(), "IncomingInvoiceItem", "actualAmount", numericType, true, "amount");
    }
}
