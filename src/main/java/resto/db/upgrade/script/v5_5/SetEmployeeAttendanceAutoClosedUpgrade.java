/*
 * Fills the autoClosed column of EmployeeAttendanceEntry with false, using the boolean type name
 * and false literal of the current database dialect.
 */
package resto.db.upgrade.script.v5_5;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class SetEmployeeAttendanceAutoClosedUpgrade extends UpgradeScript {
    @Override public void runUpgradeScript() throws Exception {
        final String typeName = DBUtil.getBooleanTypeName(getConnection());
        final String value    = DBUtil.getBooleanValue(getConnection(), false);

        DBUtil.fillColumn(getConnection(), "EmployeeAttendanceEntry", "autoClosed", typeName, false, value);
    }
}
