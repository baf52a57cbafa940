/*
 * Makes sure DeliveryPaymentItem has an isFiscalizedExternally column of the database's boolean
 * type and sets it to false wherever it is null, doing nothing when the table is absent.
 */
package resto.db.upgrade.script.v7_4;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.updaters.ColumnsUpdater;

@AcceleratedUpgrade(table = "DeliveryPaymentItem", dateColumn = "", columnsUpdater = true)
public class AddIsFiscalizedExternallyDeliveryPaymentItemUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "DeliveryPaymentItem")) {
            return;
        }

        String booleanType = DBUtil.getBooleanTypeName(getConnection());

        // false is passed with the ? placeholder of fillWith, and whereColumnIsNull limits the
        // write to null cells, so values that are already set are kept.
        new ColumnsUpdater(this)
                .updateTable("DeliveryPaymentItem")
                .column("isFiscalizedExternally")
                .makeNullable()
                .setType(booleanType)
                .fillWith("?", false)
                .whereColumnIsNull()
                .run();
    }
}
