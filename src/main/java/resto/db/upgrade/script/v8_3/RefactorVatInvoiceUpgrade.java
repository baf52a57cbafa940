/*
 * Drops old VAT invoice columns, renames VatInvoiceItem to ConsolidatedVatInvoiceItem and tightens
 * vatPercent there. Each step is guarded by a table check, so a rerun after the rename finds no
 * VatInvoiceItem and leaves ConsolidatedVatInvoiceItem unchanged.
 */
package resto.db.upgrade.script.v8_3;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.updaters.ColumnsUpdater;

/**
 * Удаляет устаревшие колонки VatInvoice и VatInvoiceItem, переименовывает VatInvoiceItem в ConsolidatedVatInvoiceItem
 * и делает vatPercent обязательной.
 */
@AcceleratedUpgrade(
        table = "ConsolidatedVatInvoiceItem",
        dateColumn = "",
        columnsUpdater = true
)
public class RefactorVatInvoiceUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (DBUtil.tableExists(getConnection(), "VatInvoice")) {
            DBUtil.dropColumnIfExists(getConnection(), "VatInvoice", "invoiceType");
        }

        if (DBUtil.tableExists(getConnection(), "VatInvoiceItem")) {
            DBUtil.dropColumnIfExists(getConnection(), "VatInvoiceItem", "dtype");

            // The rename comes first, so the column update names the new table. Existing NULL
            // vatPercent values become 0, which lets the NOT NULL rule hold.
            DBUtil.renameTable(getConnection(), "VatInvoiceItem", "ConsolidatedVatInvoiceItem");
            String numericType = DBUtil.getNumericTypeWithPrecision(getConnection());
            new ColumnsUpdater(this)
                    .updateTable("ConsolidatedVatInvoiceItem")
                    .column("vatPercent")
                    .makeNotNull()
                    .setType(numericType)
                    .fillWith("0")
                    .whereColumnIsNull()
                    .run();
        }
    }
}
