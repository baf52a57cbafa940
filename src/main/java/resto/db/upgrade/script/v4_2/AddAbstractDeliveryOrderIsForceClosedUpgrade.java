/*
 * Brings the AbstractDeliveryOrder table to a boolean forceClosed column. An existing
 * isForceClosed column is renamed to it; otherwise forceClosed is added through fillColumn with
 * the database's boolean type and false value. Nothing happens when the table is absent.
 */
package resto.db.upgrade.script.v4_2;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddAbstractDeliveryOrderIsForceClosedUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // The column type and the false literal come from DBUtil for this connection rather than
        // being hard-coded.
        String booleanColumnType = DBUtil.getBooleanTypeName(getConnection());
        String booleanColumnDefaultFalseValue = DBUtil.getBooleanValue(getConnection(), false);
        if (!DBUtil.tableExists(getConnection(), "AbstractDeliveryOrder")) {
            return;
        }
        if (DBUtil.columnExists(getConnection(), "AbstractDeliveryOrder", "isForceClosed")) {
            DBUtil.renameColumn(getConnection(), "AbstractDeliveryOrder", "isForceClosed", "forceClosed");
        } else {
            DBUtil.fillColumn(getConnection(), "AbstractDeliveryOrder", "forceClosed", booleanColumnType, false, booleanColumnDefaultFalseValue);
        }
    }


    @NotNull
    @Override
    public String getId() {
        return "AddAbstractDeliveryOrderIsForceClosedUpgrade2";
    }
}
