/*
 * Makes processingMode on IncomingReturnedInvoice a not-null 40-character column and fills rows
 * where it is null with RETURN_DISH. The annotation names the table and its dateIncoming date
 * column for the accelerated upgrade path, with the columns updater enabled.
 */
package resto.db.upgrade.script.v8_5;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.updaters.ColumnsUpdater;

@AcceleratedUpgrade(
        table = "IncomingReturnedInvoice",
        dateColumn = "dateIncoming",
        columnsUpdater = true
)
public class AddIncomingReturnedInvoiceProcessingModeUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        // A database without the table is left untouched.
        if (!DBUtil.tableExists(getConnection(), "IncomingReturnedInvoice")) {
            return;
        }

        String charType = DBUtil.getCharTypeName(getConnection(), 40);

        new ColumnsUpdater(this)
                .updateTable("IncomingReturnedInvoice")
                  .column("processingMode")
                    .makeNotNull()
                    .setType(charType)
                    .fillWith("'RETURN_DISH'")
                    .whereColumnIsNull()
                .run();
    }
}
