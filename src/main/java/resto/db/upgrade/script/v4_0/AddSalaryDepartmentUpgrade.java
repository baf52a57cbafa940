/*
 * For each of two tables that is present, the script ensures a uniqueidentifier salaryDepartment
 * column exists, copies department into rows where salaryDepartment is null or equal to the
 * literal guid in UPDATE_SQL, and then alters the column to NOT NULL. Afterwards it registers
 * PaymentStrategy for forced replication.
 */
package resto.db.upgrade.script.v4_0;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddSalaryDepartmentUpgrade extends UpgradeScript {

    public static final String[] TABLES = {
            "EmployeeAttendanceEntry",
            "EmployeeScheduleItem"
    };
    public static final String ADD_COLUMN_SQL =
            "ALTER TABLE %s ADD salaryDepartment uniqueidentifier NULL";
    public static final String UPDATE_SQL =
            "UPDATE %s SET salaryDepartment = department                                 \n" +
                    " WHERE salaryDepartment IS NULL                                             \n" +
                    "    OR salaryDepartment = '00000000-0000-0000-0000-000000000000';           \n";
    /**
     * Altering to NOT NULL fails while NULLs remain, which is why this runs after UPDATE_SQL. A
     * row whose department is itself null would still be null at this point.
     */
    public static final String ALTER_COLUMN_SQL = "ALTER TABLE %s ALTER COLUMN salaryDepartment uniqueidentifier NOT NULL";


    @Override
    public void runUpgradeScript() throws Exception {

        for (String tableName : TABLES) {
            // в некоторых базах таблиц может не быть
            if (!DBUtil.tableExists(getConnection(), tableName))
                continue;

            // создаём необходимую колонку
            if (!DBUtil.columnExists(getConnection(), tableName, "salaryDepartment"))
                executeUpdate(String.format(ADD_COLUMN_SQL, tableName));
            // The update runs whether or not the column was just added, so values left empty by an
            // earlier run are filled before the NOT NULL change.
            executeUpdate(String.format(UPDATE_SQL, tableName));

            // обновляем информацию о колонке
            executeUpdate(String.format(ALTER_COLUMN_SQL, tableName));
        }

        // This runs once after the loop, even when neither table exists.
        addForcedReplicationClass("PaymentStrategy");
    }

}
