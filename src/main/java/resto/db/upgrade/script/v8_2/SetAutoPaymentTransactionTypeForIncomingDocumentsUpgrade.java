/*
 * Runs in two independent passes. The first scans OLAP report settings and, in each
 * TransactionType include or exclude filter that lists a manual payment type, appends the matching
 * auto type. The second retypes accounting transactions from manual to auto for incoming services
 * and incoming invoices, one month of dateIncoming at a time, through BatchProcessor. That second
 * pass only runs when the chart of accounts names a moneyGivenOnAccount account and the needed
 * columns exist. A filter that already holds an auto type marks the settings as done, and then no
 * setting is saved.
 */
package resto.db.upgrade.script.v8_2;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.TableIndex;
import resto.db.splitters.PeriodBatchProcessor;
import resto.db.splitters.QuerySplitterByMonths;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.db.upgrade.annotations.AcceleratedUpgrade;

@AcceleratedUpgrade(
        table = "AccountingTransaction",
        dateColumn = "date",
        columnsUpdater = false,
        indexes = {
                @TableIndex(columnNames = {"id"}),
                @TableIndex(columnNames = {"documentId"}, filteringCondition = "documentId IS NOT NULL",
                        filteringIsOptional = true)
        })
public class SetAutoPaymentTransactionTypeForIncomingDocumentsUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        List<XMLEntity> changedOlapReportSettings = new ArrayList<>();
        // This flag goes false as soon as any filter already lists an auto type, and from then on
        // the scan stops and nothing collected is saved.
        boolean needUpdateOlapReportSettings = true;
        for (XMLEntity olapReportSetting : getXmlDao().iterateAll("OlapReportSetting")) {
            if (!needUpdateOlapReportSettings) {
                break;
            }
            if (olapReportSetting.tryGetProperty("filters") == null) {
                continue;
            }

            boolean changed = false;
            Map<XMLValue, XMLValue> filters = olapReportSetting.getProperty("filters").getMapValue();
            for (Map.Entry<XMLValue, XMLValue> filter : filters.entrySet()) {
                if (!"TransactionType".equals(filter.getKey().getStringValue())) {
                    continue;
                }
                if (!"FilterExcludeValuesCriteria".equals(filter.getValue().getConcreteClassName())
                        && !"FilterIncludeValuesCriteria".equals(filter.getValue().getConcreteClassName())) {
                    continue;
                }

                // The values are copied into a new ArrayList so new items can be appended. When
                // there are no values, the empty list matches nothing below, so nothing is ever
                // added to it.
                List<XMLValue> types = filter.getValue().tryGetProperty("values") != null
                        ? new ArrayList<>(filter.getValue().getProperty("values").getCollectionValue())
                        : Collections.emptyList();

                if (types.stream().anyMatch(type ->
                        "INCOMING_SERVICE_PAYMENT_AUTO".equals(type.getStringValue())
                                || "INVOICE_PAYMENT_AUTO".equals(type.getStringValue()))) {
                    needUpdateOlapReportSettings = false;
                    break;
                }

                // For example, the values [INCOMING_SERVICE_PAYMENT, INVOICE_PAYMENT] become the
                // same list with INCOMING_SERVICE_PAYMENT_AUTO and INVOICE_PAYMENT_AUTO appended,
                // and the setting is marked as changed.
                if (types.stream().anyMatch(type -> "INCOMING_SERVICE_PAYMENT".equals(type.getStringValue()))) {
                    XMLValue newItem = XMLValue.fromInnerXml("INCOMING_SERVICE_PAYMENT_AUTO", "i");
                    newItem.setConcreteClassName("TransactionType");
                    types.add(newItem);
                    changed = true;
                }

                if (types.stream().anyMatch(type -> "INVOICE_PAYMENT".equals(type.getStringValue()))) {
                    XMLValue newItem = XMLValue.fromInnerXml("INVOICE_PAYMENT_AUTO", "i");
                    newItem.setConcreteClassName("TransactionType");
                    types.add(newItem);
                    changed = true;
                }

                // A non-empty list is written back even when nothing was added, but only settings
                // marked as changed are saved later.
                if (!types.isEmpty()) {
                    filter.getValue().getProperty("values").setCollectionValue(types);
                }
            }

            if (changed) {
                changedOlapReportSettings.add(olapReportSetting);
            }
        }
        // Saving waits until the whole scan is finished, so a setting found later that already
        // holds an auto type also stops the saving of settings changed before it.
        if (needUpdateOlapReportSettings) {
            changedOlapReportSettings.forEach(getXmlDao()::update);
            if (isReplicatingRMS()) {
                addForcedReplicationClass("OlapReportSetting");
            }
        }

        // Each step of the lookup may be absent, and an absent link leaves accountId null, which
        // skips the transaction pass entirely.
        XMLValue chartOfAccounts = getXmlDao().loadSingleton("CafeSetup").tryGetProperty("chartOfAccounts");
        XMLValue moneyGivenOnAccount = chartOfAccounts == null
                ? null
                : chartOfAccounts.tryGetProperty("moneyGivenOnAccount");
        Guid accountId = moneyGivenOnAccount == null
                ? null
                : moneyGivenOnAccount.getGuidValue();
        if (accountId == null) {
            return;
        }

        // The pass is skipped on schemas that lack any of the columns the update query reads or
        // writes.
        if (!DBUtil.columnsExist(getConnection(), "AccountingTransaction",
                "type", "documentId", "from_counteragent", "from_account")) {
            return;
        }
        if (DBUtil.columnsExist(getConnection(), "IncomingService",
                "employeePassToAccount", "dateIncoming", "status")) {
            // Each document table is processed only when its own columns exist. The splitter calls
            // processBatch once per month range of dateIncoming, and the two type codes given here
            // are the manual and the auto type.
            new QuerySplitterByMonths("IncomingService", "dateIncoming", "AccountingTransaction", this)
                    .splitAndProcess(getConnection(), new BatchProcessor("IncomingService", "ISVP", "ISVPA", accountId));
        }
        if (DBUtil.columnsExist(getConnection(), "IncomingInvoice",
                "employeePassToAccount", "dateIncoming", "status")) {
            new QuerySplitterByMonths("IncomingInvoice", "dateIncoming", "AccountingTransaction", this)
                    .splitAndProcess(getConnection(), new BatchProcessor("IncomingInvoice", "IIPAY", "IIPAYA", accountId));
        }
    }

    // Runs the retyping update for one date range of one document table, using the manual and auto
    // type codes and the account given at construction.
    private class BatchProcessor implements PeriodBatchProcessor {
        private final String tableName;
        private final String manualType;
        private final String autoType;
        private final Guid accountId;

        public BatchProcessor(String tableName,
                              String manualType,
                              String autoType,
                              Guid accountId) {
            this.tableName = tableName;
            this.manualType = manualType;
            this.autoType = autoType;
            this.accountId = accountId;
        }

        @Override
        public void processBatch(@NotNull LocalDate dateFromInclusive,
                                 @NotNull LocalDate dateToExclusive) {
            // A transaction is retyped only when its document's dateIncoming falls in
            // [dateFromInclusive, dateToExclusive), the document has status 1 and a non-null
            // employeePassToAccount, and the transaction has the manual type, came from that same
            // counteragent and came from accountId. For IncomingInvoice, this turns matching IIPAY
            // rows into IIPAYA.
            String query = String.format("UPDATE AccountingTransaction                                         \n" +
                            "   SET type = ?                                                      \n" +
                            "  FROM (SELECT at.id                                                 \n" +
                            "          FROM %s doc                                                \n" +
                            "          JOIN AccountingTransaction at ON (doc.id = at.documentId)  \n" +
                            "         WHERE ? <= doc.dateIncoming AND doc.dateIncoming < ?        \n" +
                            "           AND at.type = ?                                           \n" +
                            "           AND doc.status = 1                                        \n" +
                            "           AND doc.employeePassToAccount IS NOT NULL                 \n" +
                            "           AND at.from_counteragent IS NOT NULL                      \n" +
                            "           AND at.from_counteragent = doc.employeePassToAccount      \n" +
                            "           AND at.from_account = ?) TransactionIds                   \n" +
                            " WHERE AccountingTransaction.id = TransactionIds.id                  \n" +
                            ";                                                                    \n",
                    tableName);

            // The arguments follow the order of the placeholders: the auto type for SET, the two
            // dates, the manual type, then the account.
            new QueryBuilder(query, autoType, dateFromInclusive, dateToExclusive, manualType, accountId)
                    .execute(SetAutoPaymentTransactionTypeForIncomingDocumentsUpgrade.this.getConnection());
        }
    }
}
