/*
 * Makes DeliveryTerminal.customName a non-null text column, fills null names with an empty string,
 * and exits early when the table does not exist.
 */
package resto.db.upgrade.script.v7_2;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.updaters.ColumnsUpdater;

@AcceleratedUpgrade(table = "DeliveryTerminal", dateColumn = "", columnsUpdater = true)
public class FixTerminalCustomNameUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "DeliveryTerminal")) {
            return;
        }
        // The char type name is looked up for this connection so the altered column matches the
        // database's text type; the fill applies only to rows where customName is null.
        String charType = DBUtil.getCharTypeName(getConnection());
        new ColumnsUpdater(this).updateTable("DeliveryTerminal")
                .column("customName").makeNotNull().setType(charType).fillWith("''").whereColumnIsNull()
                .run();
    }
}
