/*
 * Makes OrderPaymentEvent.publicExternalData a NOT NULL text column and fills every row where it
 * is NULL with the empty element '<r></r>', so rows that already have data keep it.
 */
package resto.db.upgrade.script.v7_8;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.updaters.ColumnsUpdater;

@AcceleratedUpgrade(
        table = "OrderPaymentEvent",
        dateColumn = "date",
        columnsUpdater = true
)
public class AddOrderPaymentEventPublicExternalDataColumnUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        // The text type name is read from the current connection, so the column gets the matching
        // text type for whichever database engine is in use.
        String textTypeName = DBUtil.getTextTypeName(getConnection());

        new ColumnsUpdater(this)
                .updateTable("OrderPaymentEvent")
                .column("publicExternalData")
                    .makeNotNull()
                    .setType(textTypeName)
                    .fillWith("'<r></r>'")
                    .whereColumnIsNull()
                .run();
    }
}
