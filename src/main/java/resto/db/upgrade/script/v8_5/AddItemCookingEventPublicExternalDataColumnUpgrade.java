/*
 * Makes publicExternalData on ItemCookingEvent a not-null text column, filling rows where it is
 * null with an empty r element. The annotation registers the table for the accelerated path, with
 * no date column and the columns updater enabled.
 */
package resto.db.upgrade.script.v8_5;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.updaters.ColumnsUpdater;

@AcceleratedUpgrade(table = "ItemCookingEvent", dateColumn = "", columnsUpdater = true)
public class AddItemCookingEventPublicExternalDataColumnUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // The text type name is looked up from the connection, because column type names depend on
        // the database.
        final String textType = DBUtil.getTextTypeName(getConnection());

        new ColumnsUpdater(this)
                .updateTable("ItemCookingEvent")
                    .column("publicExternalData")
                        .makeNotNull()
                        .setType(textType)
                        .fillWith("'<r></r>'")
                        .whereColumnIsNull()
                .run();
    }
}
