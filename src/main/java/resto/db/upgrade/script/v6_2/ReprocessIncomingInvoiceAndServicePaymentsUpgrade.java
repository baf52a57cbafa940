/*
 * Adds a dateSecondary column to AccountingTransaction, then works on the automatic payment
 * transactions IIPAY and ISVP of incoming invoices and incoming services. In both of those steps
 * the documents concerned are those whose employeePassToAccount equals the supplier. The first
 * step only logs duplicated transactions. The second collects posted documents and, in a chain
 * only, inserts one ScheduledTaskEntity row that lists their ids as XML. Both steps build the same
 * doc CTE from whichever of the two document tables exist.
 */
package resto.db.upgrade.script.v6_2;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.XMLConverter;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.helpers.LoggingHelper;

/**
 * Повторное проведение документов "Приходная накладная" и "Накладная на услуги".
 * В AccountingTransaction добавляется поле для даты из первичного документа (dateSecondary).
 */
public class ReprocessIncomingInvoiceAndServicePaymentsUpgrade extends UpgradeScript {
    private static final Logger LOG = Logger.getLogger(ReprocessIncomingInvoiceAndServicePaymentsUpgrade.class);

    @NotNull
    @Override
    public String getId() {
        return "ReprocessIncomingInvoiceAndServicePaymentsUpgrade2";
    }

    @Override
    public void runUpgradeScript() throws Exception {
        boolean incomingInvoiceExist = DBUtil.tableExists(getConnection(), "IncomingInvoice");
        boolean incomingServiceExist = DBUtil.tableExists(getConnection(), "IncomingService");
        // At least one document table is required, since the doc CTE needs a source;
        // AccountingTransaction is needed by both queries and by the new column.
        if (!DBUtil.tableExists(getConnection(), "AccountingTransaction") || (!incomingInvoiceExist && !incomingServiceExist)) {
            return;
        }

        // The column is created only when absent, and before the queries run.
        DBUtil.createColumnIfNotExists(getConnection(), "AccountingTransaction", "dateSecondary", DBUtil.getDateTimeTypeName(getConnection()));

        searchAtDuplicates(incomingInvoiceExist, incomingServiceExist);
        reprocessDocuments(incomingInvoiceExist, incomingServiceExist);
    }

    /**
     * Groups matching transactions by document item, document, number and counteragent, and
     * reports each group with more than one row together with its latest date, dateSecondary,
     * modified and its row count. Example: two IIPAY rows for the same document item and number
     * give one result row with c = 2.
     */
    private void searchAtDuplicates(boolean incomingInvoiceExist, boolean incomingServiceExist) {
        // Three CTE variants: a UNION ALL of both tables, or just the one that exists. The last
        // branch is reached only when IncomingService alone exists, because the caller returned
        // when neither table exists.
        String withDoc = incomingInvoiceExist && incomingServiceExist
                ? "WITH doc AS (                                                        \n" +
                "     SELECT id, employeePassToAccount, supplier FROM IncomingInvoice \n" +
                "  UNION ALL                                                          \n" +
                "     SELECT id, employeePassToAccount, supplier FROM IncomingService \n" +
                ")                                                                    \n"
                : incomingInvoiceExist
                ? "WITH doc AS (                                                        \n" +
                "     SELECT id, employeePassToAccount, supplier FROM IncomingInvoice \n" +
                ")                                                                    \n"
                : "WITH doc AS (                                                        \n" +
                "     SELECT id, employeePassToAccount, supplier FROM IncomingService \n" +
                ")                                                                    \n";
        // Only transactions that have a from_counteragent are considered here.
        String searchDuplicates = withDoc +
                "  SELECT documentId, documentItemId, from_counteragent, at.num documentNumber        \n" +
                "       , MAX(date) date                                                              \n" +
                "       , MAX(dateSecondary) dateSecondary                                            \n" +
                "       , MAX(modified) dateModified                                                  \n" +
                "       , COUNT(*) c                                                                  \n" +
                "    FROM doc                                                                         \n" +
                "    JOIN AccountingTransaction at ON doc.id = at.documentId                          \n" +
                "   WHERE type in ('IIPAY', 'ISVP')                                                   \n" +
                "     AND at.from_counteragent IS NOT NULL                                            \n" +
                "     AND employeePassToAccount IS NOT NULL                                           \n" +
                "     AND employeePassToAccount = supplier                                            \n" +
                "GROUP BY at.documentItemId, documentId, at.num, from_counteragent                    \n" +
                "  HAVING COUNT(*) > 1                                                                  ";
        // Each row comes back as a column-to-value map, which LoggingHelper turns into a printable
        // table for the warning.
        List<Map<String, Object>> duplicateDocumentsAtResult = DBUtil.executeQueryAndMapRows(getConnection(), searchDuplicates);
        if (duplicateDocumentsAtResult.isEmpty()) {
            LOG.info("No duplicated automatic payment transactions (IIPAY, ISVP) found");
        } else {
            LOG.warn(String.format("There are %d duplicate automatic transactions (IIPAY, ISVP):%n%s",
                    duplicateDocumentsAtResult.size(), LoggingHelper.formatResultSet(duplicateDocumentsAtResult)));
        }
    }

    /**
     * Selects each document once, through GROUP BY, among documents with status 1 that have IIPAY
     * or ISVP transactions, with the same employee/supplier condition as the search. Unlike the
     * search, it does not filter on from_counteragent.
     */
    private void reprocessDocuments(boolean incomingInvoiceExist, boolean incomingServiceExist) {
        // Same CTE as above, with the status column added for the filter.
        String withDoc = incomingInvoiceExist && incomingServiceExist
                ? "WITH doc AS (                                                                \n" +
                "     SELECT id, employeePassToAccount, supplier, status FROM IncomingInvoice \n" +
                "  UNION ALL                                                                  \n" +
                "     SELECT id, employeePassToAccount, supplier, status FROM IncomingService \n" +
                ")                                                                            \n"
                : incomingInvoiceExist
                ? "WITH doc AS (                                                                \n" +
                "     SELECT id, employeePassToAccount, supplier, status FROM IncomingInvoice \n" +
                ")                                                                            \n"
                : "WITH doc AS (                                                                \n" +
                "     SELECT id, employeePassToAccount, supplier, status FROM IncomingService \n" +
                ")                                                                            \n";
        String searchIdsToReprocess = withDoc +
                "  SELECT documentId                        \n" +
                "    FROM AccountingTransaction at          \n" +
                "    JOIN  doc ON at.documentId = doc.id    \n" +
                "   WHERE type in ('IIPAY', 'ISVP')         \n" +
                "     AND employeePassToAccount IS NOT NULL \n" +
                "     AND employeePassToAccount = supplier  \n" +
                "     AND status = 1                        \n" +
                "GROUP BY documentId                          ";
        List<Guid> documentToReprocess = Lists.newArrayList();
        // The callback walks the whole result set itself and collects the ids into the list
        // declared above.
        DBUtil.executeQuery(getConnection(), searchIdsToReprocess, rs -> {
            while (rs.next()) {
                documentToReprocess.add(DBUtil.getGuid(rs, "documentId", getConnection()));
            }
        });
        // The whole id list is turned into one XML string, which fills the documentIds column of
        // the task.
        String idsToReprocess = documentToReprocess.stream()
                .collect(Collectors.collectingAndThen(Collectors.toList(), XMLConverter.INSTANCE::getXml));

        // Outside a chain nothing is scheduled, and the collected ids are not stored anywhere.
        if (isChain()) {
            LOG.info("Scheduling reprocessing of all IncomingService, IncomingInvoice " +
                    "documents with employeePassToAccount != null and employeePassToAccount = supplier (see ScheduledTaskEntity table)");
            // Called before the INSERT so that ScheduledTaskEntity is ready to take the row.
            initScheduledTaskTable();

            // One task row with dtype ReprocessDocumentsTask, a new Guid, the XML DAO's
            // transaction revision, period 0 and plannedDate at the current time.
            new QueryBuilder(
                    "INSERT INTO ScheduledTaskEntity (dtype, id, revision, period, plannedDate, documentIds) \n" +
                            "     VALUES (?, ?, ?, 0, CURRENT_TIMESTAMP, ?)                                            ",
                    "ReprocessDocumentsTask",
                    Guid.next(),
                    getXmlDao().getTransactionRevision(),
                    idsToReprocess
            ).executeUpdate(getConnection());
        }
    }
}
