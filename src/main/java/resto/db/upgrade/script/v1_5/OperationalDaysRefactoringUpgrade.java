/*
 * Re-aligns event and transaction dates with their operational day on SQL Server, using T-SQL
 * convert and update-from syntax. Session-close (CSE) events first take their date from
 * OperationalDay. Payment, item-sale and selected accounting transaction rows then copy the date
 * of their session's CSE event. Each statement touches only rows whose date differs, so reruns
 * update nothing new.
 */
package resto.db.upgrade.script.v1_5;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

@SuppressWarnings({"SpringJavaAutowiredMembersInspection", "UnusedDeclaration"})
public class OperationalDaysRefactoringUpgrade extends UpgradeScript {
    // Builds a yyyy-m-d string from the stored parts with the month plus one (month 0 becomes 1);
    // style 120 parses it as a datetime at midnight.
    private static final String UPDATE_CSE_QUERY = "" +
            "update UserActionEvent\n" +
            "set date = convert(datetime, convert(varchar, od.dateInfo_year) + '-' + convert(varchar, od.dateInfo_month + 1)  + '-' +  convert(varchar, od.dateInfo_day), 120)\n" +
            "from OperationalDay od\n" +
            "where od.id = UserActionEvent.session_operationalDayId and UserActionEvent.dtype = 'CSE'\n" +
            "and UserActionEvent.date != convert(datetime, convert(varchar, od.dateInfo_year) + '-' + convert(varchar, od.dateInfo_month + 1)  + '-' +  convert(varchar, od.dateInfo_day), 120)";

    private static final String UPDATE_OPE_QUERY = "" +
            "update OrderPaymentEvent\n" +
            "set date = cse.date\n" +
            "from UserActionEvent cse\n" +
            "where OrderPaymentEvent.session_id = cse.session_id and cse.dtype = 'CSE'\n" +
            "and OrderPaymentEvent.date != cse.date";

    private static final String UPDATE_ISE_QUERY = "" +
            "update ItemSaleEvent\n" +
            "set date = cse.date\n" +
            "from UserActionEvent cse\n" +
            "where ItemSaleEvent.session_id = cse.session_id and cse.dtype = 'CSE'\n" +
            "and ItemSaleEvent.date != cse.date";

    // Only the listed transaction dtypes are re-dated; other accounting transactions keep their
    // own dates.
    private static final String UPDATE_AT_QUERY = "" +
            "update AccountingTransaction\n" +
            "set date = cse.date\n" +
            "from UserActionEvent cse\n" +
            "where\n" +
            "AccountingTransaction.session_id = cse.session_id\n" +
            "and cse.dtype = 'CSE'\n" +
            "and AccountingTransaction.dtype in ('CarOT', 'VouchOT', 'OPreT', 'OPCT', 'CreOT', 'CshOT', 'ODiscT')\n" +
            "and AccountingTransaction.date != cse.date"
            ;

    @Override
    public void runUpgradeScript() throws Exception {
        // The CSE step needs the OperationalDay table and the session_operationalDayId column, so
        // it is skipped on schemas without them.
        if (DBUtil.tableExists(getConnection(), "OperationalDay") &&
                DBUtil.columnExists(getConnection(), "UserActionEvent", "session_operationalDayId")) {
            executeUpdate(UPDATE_CSE_QUERY);
        }

        // Runs after the CSE step so the copies use corrected CSE dates; these three run even when
        // that step was skipped.
        executeUpdate(UPDATE_OPE_QUERY);
        executeUpdate(UPDATE_ISE_QUERY);
        executeUpdate(UPDATE_AT_QUERY);
    }

    @NotNull
    @Override
    public String getId() {
        // Returns a fixed id in place of the default, so the script is tracked under this name.
        return "OperationalDaysRefactoringUpgradeRerun";
    }
}
