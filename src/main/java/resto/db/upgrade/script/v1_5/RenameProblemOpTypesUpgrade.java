/*
 * Folds the old deleted-item problem codes on OrderPaymentEvent into newer ones with one SQL
 * update.
 */
package resto.db.upgrade.script.v1_5;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

import resto.db.upgrade.UpgradeScript;

@SuppressWarnings({"SpringJavaAutowiredMembersInspection", "UnusedDeclaration"})
public class RenameProblemOpTypesUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        // Both write-off codes become DELETE_PRINTED_WITH_WRITEOFF, and DELETE_FROM_BILL becomes
        // null. The WHERE clause keeps the CASE, which has no ELSE, from nulling any other code.
        final String updateQuery = "" +
                "update OrderPaymentEvent set problemType = case OrderPaymentEvent.problemType " +
                "when 'DELETE_NEW_WITH_WRITEOFF' then 'DELETE_PRINTED_WITH_WRITEOFF' " +
                "when 'DELETE_FROM_BILL_WITH_WRITEOFF' then 'DELETE_PRINTED_WITH_WRITEOFF' " +
                "when 'DELETE_FROM_BILL' then null " +
                "end where problemType in ('DELETE_NEW_WITH_WRITEOFF', 'DELETE_FROM_BILL_WITH_WRITEOFF', 'DELETE_FROM_BILL')";
        // suppressClose=true keeps JdbcTemplate from closing the script's connection after the
        // update.
        new JdbcTemplate(new SingleConnectionDataSource(getConnection(), true)).execute(updateQuery);
    }
}
