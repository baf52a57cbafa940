/*
 * Makes sure the Payroll table has the structure that includes a department column, rebuilding it
 * when it is missing or empty. A legacy PayRollItem table is dropped only when it has no rows;
 * otherwise the upgrade throws and asks for manual recovery. A non-empty Payroll table is kept if
 * it already has department and causes an exception if it does not.
 */
package resto.db.upgrade.script.v6_2;

import resto.RestoException;
import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.utils.Pair;

public class RecreatePayrollIfEmptyUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (DBUtil.tableExists(getConnection(), "PayRollItem")) {
            if (!DBUtil.isEmptyTable(getConnection(), "PayRollItem")) {
                throw RestoException.format("Legacy table is not empty: PayRollItem. Please recover data manually and then delete it");
            }
            DBUtil.dropTable(getConnection(), "PayRollItem");
        }

        // True when the table is missing or has no rows; in both cases the table is rebuilt below.
        boolean payrollTableIsEmpty =
                !DBUtil.tableExists(getConnection(), "Payroll") || DBUtil.isEmptyTable(getConnection(), "PayRoll");
        // A populated table that has department is taken to be in the new shape and is left
        // untouched.
        if (!payrollTableIsEmpty) {
            boolean payrollTableStructureCorrect = DBUtil.columnExists(getConnection(), "Payroll", "department");
            if (!payrollTableStructureCorrect) {
                throw RestoException.format("Legacy table is not empty: PayRoll. Please recover data manually and then delete it");
            }
            return;
        }

        // Column type names come from the connection's database so the DDL below fits its dialect.
        String guidType = DBUtil.getGuidTypeName(getConnection());
        String charType = DBUtil.getCharTypeName(getConnection());
        String dateType = DBUtil.getDateTimeTypeName(getConnection());
        String booleanType = DBUtil.getBooleanTypeName(getConnection());

        // Dropping first means the empty table is built from the column list below rather than
        // altered from its old shape.
        DBUtil.dropTableIfExists(getConnection(), "PayRoll");

        // id, revision, dateIncoming, documentNumber, dateFrom, dateTo and department are not
        // null; the other columns allow nulls.
        DBUtil.createOrAlterTable(getConnection(), "Payroll", new Pair[]{
                Pair.create("id", guidType + " not null"),
                Pair.create("lastModifyNode", guidType),
                Pair.create("revision", "int not null"),
                Pair.create("comment", charType),
                Pair.create("conception", guidType),
                Pair.create("dateCreated", dateType),
                Pair.create("userCreated", guidType),
                Pair.create("dateIncoming", dateType + " not null"),
                Pair.create("disableUserSaving", booleanType),
                Pair.create("documentNumber", charType + " not null"),
                Pair.create("dateModified", dateType),
                Pair.create("userModified", guidType),
                Pair.create("status", "int"),
                Pair.create("dateFrom", dateType + " not null"),
                Pair.create("dateTo", dateType + " not null"),
                Pair.create("department", guidType + " not null")
        });
    }
}
