/*
 * Adds a confirmedManually column to EmployeeAttendanceEntry and fills it with the database's
 * false literal. It then sets it to true on every row whose attendanceType is not null.
 */
package resto.db.upgrade.script.v5_2;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

public class EmployeesAttendancesAddConfirmedManuallyUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "EmployeeAttendanceEntry")) {
            return;
        }

        // Because the whole step depends on the column being absent, a later run does not reset
        // values that were changed after the first run.
        if (!DBUtil.columnExists(getConnection(), "EmployeeAttendanceEntry", "confirmedManually")) {

            String typeName = DBUtil.getBooleanTypeName(getConnection());
            String falseValue = DBUtil.getBooleanValue(getConnection(), false);

            DBUtil.fillColumn(getConnection(), "EmployeeAttendanceEntry", "confirmedManually", typeName, false, falseValue);

            new QueryBuilder(
                "UPDATE EmployeeAttendanceEntry   \n" +
                "SET confirmedManually = ?        \n" +
                "WHERE attendanceType is NOT NULL \n",
                new Object[]{true})
                .execute(getConnection());
        }
    }
}
