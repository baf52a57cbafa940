/*
 * Reports duplicate payment transactions of type ISVP for incoming service documents and, when
 * isChain() holds, schedules a reprocessing task. It returns early unless IncomingService,
 * IncomingServiceItem and AccountingTransaction all exist. It then builds a duplicate-finding
 * query whose date column depends on the schema, and logs both the query and its result rows. The
 * rows found are only logged; the scheduled task is the only thing this script adds.
 */
package resto.db.upgrade.script.v4_0;

import java.util.List;
import java.util.Map;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.helpers.LoggingHelper;

public class DeleteDuplicateIncomingServicePaymentsUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "IncomingService")) return;
        if (!DBUtil.tableExists(getConnection(), "IncomingServiceItem")) return;
        if (!DBUtil.tableExists(getConnection(), "AccountingTransaction")) return;

        // The query selects MAX(dateSecondary) when that column exists and otherwise MAX(modified)
        // aliased dateModified, so the logged columns differ between schemas.
        boolean dateSecondaryExists = DBUtil.columnExists(getConnection(), "AccountingTransaction", "dateSecondary");

        // One group is one document, item, source counteragent and transaction number, and only
        // groups with two or more rows are returned. Rows are limited to status 1 documents with
        // employeePassToAccount set and to transactions between different counteragents.
        String queryDuplicates =
                "   SELECT documentId, documentItemId, from_counteragent,                  \n" +
                "          at.num documentNumber,                                          \n" +
                "          MAX(date) date,                                                 \n" +
                (dateSecondaryExists ?
                "          MAX(dateSecondary) dateSecondary,                         \n" :
                "          MAX(modified) dateModified,                               \n") +
                "          COUNT(*) c                                                      \n" +

                "     FROM IncomingService ise                                             \n" +
                "     JOIN AccountingTransaction at ON (ise.id = at.documentId)            \n" +

                "    WHERE ise.employeePassToAccount IS NOT NULL                           \n" +
                "      AND ise.status = 1                                                  \n" +
                "      AND type = 'ISVP'                                                   \n" +
                "      AND from_counteragent IS NOT NULL                                   \n" +
                "      AND from_counteragent <> to_counteragent                            \n" +

                " GROUP BY documentId, documentItemId, from_counteragent, at.num           \n" +
                "   HAVING COUNT(*) > 1;                                                   \n";


        log().info(String.format("Searching duplicates:%n%s", queryDuplicates));

        // Each result row comes back as a column-name-to-value map, which LoggingHelper formats
        // for the warning.
        List<Map<String, Object>> duplicateTransactionsResult = DBUtil.executeQueryAndMapRows(getConnection(), queryDuplicates);
        if (duplicateTransactionsResult.isEmpty()) {
            log().info("No duplicated IncomingInvoice payment transactions (ISVP) found");
        } else {
            log().warn.format("There are %d duplicate transactions (ISVP) for IncomingServices:%n%s",
                              duplicateTransactionsResult.size(),
                              LoggingHelper.formatResultSet(duplicateTransactionsResult));
        }

        // The reprocessing task is added only when isChain() is true, whether or not any
        // duplicates were found.
        if (isChain()) {
            log().info("Scheduling reprocessing of all Incoming Service documents with employeePassToAccount != null (see ScheduledTaskEntity table)");
            addImmediateScheduledTask("ReprocessIncomingServicesTask");
        }

    }
}
