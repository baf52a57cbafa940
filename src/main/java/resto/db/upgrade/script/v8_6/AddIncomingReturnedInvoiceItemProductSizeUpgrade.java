/*
 * Adds a GUID productSize column to IncomingReturnedInvoiceItem and makes amountFactor a non-null
 * numeric column, writing 1 into rows where it is null. Nothing happens if the table is absent.
 */
package resto.db.upgrade.script.v8_6;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.updaters.ColumnsUpdater;

@AcceleratedUpgrade(table = "IncomingReturnedInvoiceItem", dateColumn = "", columnsUpdater = true)
public class AddIncomingReturnedInvoiceItemProductSizeUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "IncomingReturnedInvoiceItem")) {
            return;
        }

        String guidType = DBUtil.getGuidTypeName(getConnection());
        DBUtil.createOrAlterColumn(getConnection(), "IncomingReturnedInvoiceItem", "productSize", guidType, true);

        String numericType = DBUtil.getNumericTypeWithPrecision(getConnection());
        // Example: a row whose amountFactor is NULL ends up with 1, while a row holding 2.5 keeps
        // that value, because the fill targets only null values.
        new ColumnsUpdater(this)
                .updateTable("IncomingReturnedInvoiceItem")
                .column("amountFactor")
                .makeNotNull()
                .setType(numericType)
                .fillWith("1")
                .whereColumnIsNull()
                .run();
    }
}
