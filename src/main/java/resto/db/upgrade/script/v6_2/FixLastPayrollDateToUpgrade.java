/*
 * Adjusts the end date of the latest payroll in each department when it ends exactly at midnight
 * on the first of a month. It reads every payroll row whose status is not '2', groups the rows by
 * department, and takes the one with the greatest dateFrom. If that payroll starts on the 1st or
 * 2nd and its dateTo is 00:xx on a 1st, dateTo is moved back one second. At most one UPDATE is
 * issued per department.
 */
package resto.db.upgrade.script.v6_2;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.joda.time.LocalDateTime;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.utils.DateUtils;

public class FixLastPayrollDateToUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "Payroll")) {
            return;
        }

        // dateFrom is read as a date while dateTo is read as a timestamp, because the check below
        // needs dateTo's hour.
        List<PayrollInfo> notDeletedPayrolls = DBUtil.executeQueryForList(getConnection(), "SELECT id, department, dateFrom, dateTo FROM Payroll WHERE status != '2'",
                resultSet -> {
                    Guid payrollId = Guid.fromString(resultSet.getString(1));
                    Guid departmentId = Guid.fromString(resultSet.getString(2));
                    Date dateFrom = resultSet.getDate(3);
                    Date dateTo = resultSet.getTimestamp(4);

                    return new PayrollInfo(payrollId, departmentId, dateFrom, dateTo);
                });

        Map<Guid, List<PayrollInfo>> payrollsByDepartment = notDeletedPayrolls.stream().collect(Collectors.groupingBy(p -> p.departmentId));

        for (List<PayrollInfo> payrolls : payrollsByDepartment.values()) {
            Optional<PayrollInfo> lastPayroll = payrolls.stream().max(Comparator.comparing(p -> p.dateFrom));
            if (!lastPayroll.isPresent()) {
                continue;
            }

            LocalDateTime dateTimeFrom = new LocalDateTime(lastPayroll.get().dateFrom);
            LocalDateTime dateTimeTo = new LocalDateTime(lastPayroll.get().dateTo);

            // Only the hour is compared, not minutes or seconds. Example: from the 1st of a month
            // to 00:00:00 on the 1st of the next month becomes an end of 23:59:59 on the last day
            // of the first month.
            if ((dateTimeFrom.getDayOfMonth() == 1 || dateTimeFrom.getDayOfMonth() == 2)
                    && dateTimeTo.getDayOfMonth() == 1 && dateTimeTo.getHourOfDay() == 0) {

                Date newDateTo = dateTimeTo.plusSeconds(-1).toDate();
                log().warn(String.format("Updating payroll %s. Setting new value for dateTo. New value is %s. Previous value is %s",
                        lastPayroll.get().payrollId, newDateTo, dateTimeTo));
                // The new value is bound as a parameter and matched by payroll id, so only the
                // chosen payroll changes.
                DBUtil.prepareAndExecuteUpdate(getConnection(), "UPDATE Payroll SET dateTo = ? WHERE id = ?", newDateTo, lastPayroll.get().payrollId);
            }
        }
    }

    /**
     * Holds one selected Payroll row; the constructor keeps its own copies of both dates made by
     * DateUtils.copyDate.
     */
    private static class PayrollInfo {
        Guid payrollId;
        Guid departmentId;
        Date dateFrom;
        Date dateTo;

        PayrollInfo(Guid payrollId, Guid departmentId, Date dateFrom, Date dateTo) {
            this.payrollId = payrollId;
            this.departmentId = departmentId;
            this.dateFrom = DateUtils.copyDate(dateFrom);
            this.dateTo = DateUtils.copyDate(dateTo);
        }
    }
}
