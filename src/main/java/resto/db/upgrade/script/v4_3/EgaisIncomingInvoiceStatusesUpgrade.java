/*
 * Migrates invoice status data in EgaisIncomingInvoice from two integer code columns (egaisStatus,
 * egaisAckStatus) into two string columns (status, confirmStatus), then drops those integer
 * columns from EgaisOutgoingInvoice. runUpgradeScript exits early when the incoming table or both
 * old columns are absent, and aborts when only one old column is present. It creates any missing
 * new column and reads every row with its id and all four status values. For each row whose new
 * column is still null, it writes the name returned by getNewExternalStatus or
 * getNewInternalStatus. Rows whose new column is already filled are logged and left as they are,
 * so a rerun never overwrites earlier results.
 */
package resto.db.upgrade.script.v4_3;

import java.util.List;

import org.javatuples.Quintet;

import resto.RestoException;
import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.utils.log4j.RestoLogger;

public class EgaisIncomingInvoiceStatusesUpgrade extends UpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * The old integer columns and their string replacements in the incoming invoice table; each
     * old/new pair is migrated together.
     */
    private static final String  INCOMING_INVOICE_TABLE = "EgaisIncomingInvoice";
    private static final String EXTERNAL_STATUS_OLD_COLUMN_NAME = "egaisStatus";
    private static final String EXTERNAL_STATUS_NEW_COLUMN_NAME = "status";
    private static final String INTERNAL_STATUS_OLD_COLUMN_NAME = "egaisAckStatus";
    private static final String INTERNAL_STATUS_NEW_COLUMN_NAME = "confirmStatus";
    /**
     * On this table the old columns are only dropped; no values are copied from them.
     */
    private static final String OUTGOING_INVOICE_TABLE = "EgaisOutgoingInvoice";

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), INCOMING_INVOICE_TABLE)) {
            return;
        }
        // PostgreSQL gets varchar and other databases get nvarchar; both new columns use this
        // type.
        String columnType = DBUtil.isPostgreSQL(getConnection()) ? "varchar(255)" : "nvarchar(255)";

        boolean externalStatusOldColumnExists = DBUtil.columnExists(getConnection(), INCOMING_INVOICE_TABLE, EXTERNAL_STATUS_OLD_COLUMN_NAME);
        boolean internalStatusOldColumnExists = DBUtil.columnExists(getConnection(), INCOMING_INVOICE_TABLE, INTERNAL_STATUS_OLD_COLUMN_NAME);
        // With neither old column present there is nothing left to convert, for example after an
        // earlier run or on a schema that never had them.
        if (!externalStatusOldColumnExists && !internalStatusOldColumnExists) {
            return;
        } else if (externalStatusOldColumnExists ^ internalStatusOldColumnExists) {
            throw RestoException.format(
                    "Only one of required columns (%s, %s) exists in table %s. Stopping upgrade.",
                    EXTERNAL_STATUS_OLD_COLUMN_NAME, INTERNAL_STATUS_OLD_COLUMN_NAME, INCOMING_INVOICE_TABLE);
        }

        if (!DBUtil.columnExists(getConnection(), INCOMING_INVOICE_TABLE, EXTERNAL_STATUS_OLD_COLUMN_NAME) ||
                !DBUtil.columnExists(getConnection(), INCOMING_INVOICE_TABLE, INTERNAL_STATUS_OLD_COLUMN_NAME)) {
            return;
        }

        // Each new column is created only if missing, so a run interrupted after creating one
        // column can be repeated.
        if (!DBUtil.columnExists(getConnection(), INCOMING_INVOICE_TABLE, EXTERNAL_STATUS_NEW_COLUMN_NAME)) {
            DBUtil.createColumn(getConnection(), INCOMING_INVOICE_TABLE, EXTERNAL_STATUS_NEW_COLUMN_NAME, columnType, true);
        }

        if (!DBUtil.columnExists(getConnection(), INCOMING_INVOICE_TABLE, INTERNAL_STATUS_NEW_COLUMN_NAME)) {
            DBUtil.createColumn(getConnection(), INCOMING_INVOICE_TABLE, INTERNAL_STATUS_NEW_COLUMN_NAME, columnType, true);
        }

        // ORDER BY id keeps the processing order and the log output the same on every run.
        List<Quintet<Guid, Integer, String, Integer, String>> currentInvoicesData =
                DBUtil.executeQueryForList(
                        getConnection(),
                        String.format("SELECT id, %s, %s, %s, %s FROM %s ORDER BY id",
                                EXTERNAL_STATUS_OLD_COLUMN_NAME, EXTERNAL_STATUS_NEW_COLUMN_NAME,
                                INTERNAL_STATUS_OLD_COLUMN_NAME, INTERNAL_STATUS_NEW_COLUMN_NAME,
                                INCOMING_INVOICE_TABLE),
                        resultSet -> {
                            Guid invoiceId = Guid.fromString(resultSet.getString(1));
                            // JDBC getInt returns 0 for SQL NULL, so a null old code is treated as
                            // 0 and becomes "NO_ACK" here, or "RECEIVED" for the internal status.
                            int externalStatusOld = resultSet.getInt(2);
                            String externalStatusNew = resultSet.getString(3);
                            int internalStatusOld = resultSet.getInt(4);
                            String internalStatusNew = resultSet.getString(5);
                            return Quintet.with(invoiceId, externalStatusOld, externalStatusNew, internalStatusOld, internalStatusNew);
                        });

        for (Quintet<Guid, Integer, String, Integer, String> currentInvoiceData : currentInvoicesData) {
            Guid invoiceId = currentInvoiceData.getValue0();
            int oldExternalStatus = currentInvoiceData.getValue1();
            String oldNewExternalStatus = currentInvoiceData.getValue2();
            int oldInternalStatus = currentInvoiceData.getValue3();
            String oldNewInternalStatus = currentInvoiceData.getValue4();

            // A null new value means the row is not migrated yet; the two columns are checked
            // independently, so a row can get only one of them filled.
            if (oldNewExternalStatus == null) {
                String newExternalStatus = getNewExternalStatus(invoiceId, oldExternalStatus);
                LOG.info(
                        String.format("Set to %s (id: %s) with %s: %d new externalStatus: %s",
                                INCOMING_INVOICE_TABLE, invoiceId, EXTERNAL_STATUS_OLD_COLUMN_NAME, oldExternalStatus, newExternalStatus));
                // Bound parameters follow the placeholders: the new status first, then the invoice
                // id.
                DBUtil.prepareAndExecuteUpdate(
                        getConnection(),
                        String.format("UPDATE %s SET %s = ? WHERE id = ?", INCOMING_INVOICE_TABLE, EXTERNAL_STATUS_NEW_COLUMN_NAME),
                        newExternalStatus, invoiceId);
            } else {
                LOG.warn.format("%s.%s column already filled. Invoice id: %s, value: %s. Skipping this invoice.",
                        INCOMING_INVOICE_TABLE, EXTERNAL_STATUS_NEW_COLUMN_NAME, invoiceId, oldExternalStatus);
            }

            // The same fill-if-null rule applied to the confirmation status pair.
            if (oldNewInternalStatus == null) {
                String newInternalStatus = getNewInternalStatus(invoiceId, oldInternalStatus);
                LOG.info(
                        String.format("Set to %s (id: %s) with %s: %d new externalStatus: %s",
                                INCOMING_INVOICE_TABLE, invoiceId, INTERNAL_STATUS_OLD_COLUMN_NAME, oldInternalStatus, newInternalStatus));
                DBUtil.prepareAndExecuteUpdate(
                        getConnection(),
                        String.format("UPDATE %s SET %s = ? WHERE id = ?", INCOMING_INVOICE_TABLE, INTERNAL_STATUS_NEW_COLUMN_NAME),
                        newInternalStatus, invoiceId);
            } else {
                LOG.warn.format("%s.%s column already filled. Invoice id: %s, value: %s. Skipping this invoice.",
                        INCOMING_INVOICE_TABLE, INTERNAL_STATUS_NEW_COLUMN_NAME, invoiceId, oldInternalStatus);
            }
        }

        if (DBUtil.tableExists(getConnection(), OUTGOING_INVOICE_TABLE)) {
            if (DBUtil.columnExists(getConnection(), OUTGOING_INVOICE_TABLE, EXTERNAL_STATUS_OLD_COLUMN_NAME)) {
                DBUtil.dropColumn(getConnection(), OUTGOING_INVOICE_TABLE, EXTERNAL_STATUS_OLD_COLUMN_NAME);
            }
            if (DBUtil.columnExists(getConnection(), OUTGOING_INVOICE_TABLE, INTERNAL_STATUS_OLD_COLUMN_NAME)) {
                DBUtil.dropColumn(getConnection(), OUTGOING_INVOICE_TABLE, INTERNAL_STATUS_OLD_COLUMN_NAME);
            }
        }
    }

    /**
     * Maps an old external code to its string name, for example 14 to "CONFIRMED". Codes 6 to 13
     * and anything above 17 throw, which stops the whole upgrade on the first such invoice.
     */
    private String getNewExternalStatus(Guid invoiceId, int oldStatus) {
        switch (oldStatus) {
            case 0:
                return "NO_ACK";
            case 1:
                return "TO_SEND";
            case 2:
                return "SENT";
            case 3:
                return "ERROR_TO_SEND";
            case 4:
                return "CHANGED_ACT_CONFIRMED_BY_EGAIS";
            case 5:
                return "CHANGED_ACT_REJECTED_BY_EGAIS";
            case 14:
                return "CONFIRMED";
            case 15:
                return "REJECTED";
            case 16:
                return "CHANGED_ACT_CONFIRMED_BY_SUPPLIER";
            case 17:
                return "CHANGED_ACT_REJECTED_BY_SUPPLIER";
            default:
                throw RestoException.format("Bad invoice (id: %s) external status: %s.", invoiceId, oldStatus);
        }
    }

    /**
     * Only codes 0, 1 and 2 are accepted, for example 1 becomes "CONFIRMED"; any other code throws
     * with the invoice id in the message.
     */
    private String getNewInternalStatus(Guid invoiceId, int oldStatus) {
        switch (oldStatus) {
            case 0:
                return "RECEIVED";
            case 1:
                return "CONFIRMED";
            case 2:
                return "DISCARDED";
            default:
                throw RestoException.format("Bad invoice (id: %s) internal status: %s.", invoiceId, oldStatus);
        }
    }
}
