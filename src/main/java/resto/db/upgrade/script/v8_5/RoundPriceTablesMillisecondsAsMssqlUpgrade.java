/*
 * On PostgreSQL, rounds the dateFrom and dateTo values of two price tables using the
 * truncate-as-MSSQL clause, one date range at a time. runUpgradeScript puts the current table in
 * batchTableName and passes itself to a QuerySplitterByMonths, whose splitAndProcess calls back
 * processBatch with date ranges. processBatch builds its UPDATE from that shared field.
 */
package resto.db.upgrade.script.v8_5;

import java.time.LocalDate;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.splitters.PeriodBatchProcessor;
import resto.db.splitters.QuerySplitterByMonths;
import resto.db.upgrade.UpgradeScript;

public class RoundPriceTablesMillisecondsAsMssqlUpgrade extends UpgradeScript implements PeriodBatchProcessor {

    /**
     * The table the current splitter pass works on. processBatch reads it, so it must be set
     * before each splitAndProcess call.
     */
    private String batchTableName;

    @Override
    public void runUpgradeScript() throws Exception {
        // Действует только на Postgres
        if (!DBUtil.isPostgreSQL(getConnection())) {
            log().info("It is not postgresql, nothing to do");
            return;
        }
        {
            batchTableName = "PriceTableAllIncomeItem";
            new QuerySplitterByMonths(batchTableName, "dateFrom", this).splitAndProcess(getConnection(), this);
        }
        {
            batchTableName = "PriceTableInvoiceIncomeItem"; // Таблицы совпадают по структуре с точностью до названия таблицы
            new QuerySplitterByMonths(batchTableName, "dateFrom", this).splitAndProcess(getConnection(), this);
        }
    }

    @Override
    public void processBatch(@NotNull LocalDate dateFromInclusive, @NotNull LocalDate dateToExclusive) {
        // If the table is missing, every batch does nothing instead of failing.
        if (DBUtil.tableExists(getConnection(), batchTableName)) {
            // Rows are chosen by dateFrom alone over a half-open range. A row whose dateFrom
            // equals dateToExclusive is left for the range that starts at that date.
            new QueryBuilder("UPDATE " + batchTableName + "                                            \n" +
                                     "   SET dateFrom = " + DBUtil.getTruncateDateAsMssqlClause("dateFrom") + "\n" +
                                     "     , dateTo = " + DBUtil.getTruncateDateAsMssqlClause("dateTo") + "    \n" +
                                     " WHERE ? <= dateFrom AND dateFrom < ?                                    \n",
                             dateFromInclusive, dateToExclusive)
                    .execute(getConnection());
        }
    }

}
