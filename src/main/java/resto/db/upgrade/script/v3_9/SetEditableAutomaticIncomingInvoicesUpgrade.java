/*
 * Sets up IncomingInvoice columns through DBUtil: automatic and boughtAtFront get false, editable
 * gets true, and a nullable sessionId GUID column is created. Boolean literals and type names come
 * from the connection, so the same script works on each supported database.
 */
package resto.db.upgrade.script.v3_9;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class SetEditableAutomaticIncomingInvoicesUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // Without the table there is nothing to change, so the script ends before any type lookup.
        if (!DBUtil.tableExists(getConnection(), "IncomingInvoice")) {
            return;
        }
        String booleanTypeName = DBUtil.getBooleanTypeName(getConnection());
        String falseValue = DBUtil.getBooleanValue(getConnection(), false);
        String trueValue = DBUtil.getBooleanValue(getConnection(), true);

        DBUtil.fillColumn(getConnection(), "IncomingInvoice", "automatic", booleanTypeName, false, falseValue);
        DBUtil.fillColumn(getConnection(), "IncomingInvoice", "editable", booleanTypeName, false, trueValue);

        String guidTypeName = DBUtil.getGuidTypeName(getConnection());
        // sessionId has no fill value; passing true makes it nullable, so existing rows can stay
        // without one.
        DBUtil.createColumn(getConnection(), "IncomingInvoice", "sessionId", guidTypeName, true);

        DBUtil.fillColumn(getConnection(), "IncomingInvoice", "boughtAtFront", booleanTypeName, false, falseValue);
    }
}
