/*
 * Applies schema changes through DBUtil helpers on the script's connection, covering the same
 * seven document tables in two passes. Every call passes the connection, the table name and the
 * column names. The rename pass runs before the drop pass.
 */
package resto.db.upgrade.script.v6_0;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Переименовывает поле paymentDate в manualPaymentDate и удаляет поле paid
 * в таблицах документов.
 */
public class RenameDocumentManualPaymentDateUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // Each table is passed as a literal name, so a document table missing from this list keeps
        // its old column.
        DBUtil.renameColumnIfExists(getConnection(), "IncomingInvoice", "paymentDate", "manualPaymentDate");
        DBUtil.renameColumnIfExists(getConnection(), "IncomingReturnedInvoice", "paymentDate", "manualPaymentDate");
        DBUtil.renameColumnIfExists(getConnection(), "IncomingService", "paymentDate", "manualPaymentDate");
        DBUtil.renameColumnIfExists(getConnection(), "OutgoingInvoice", "paymentDate", "manualPaymentDate");
        DBUtil.renameColumnIfExists(getConnection(), "OutgoingService", "paymentDate", "manualPaymentDate");
        DBUtil.renameColumnIfExists(getConnection(), "ReturnedInvoice", "paymentDate", "manualPaymentDate");
        DBUtil.renameColumnIfExists(getConnection(), "SalesDocument", "paymentDate", "manualPaymentDate");

        // The drop list repeats the seven tables of the rename list, so adding a document table
        // means adding it to both lists.
        DBUtil.dropColumnIfExists(getConnection(), "IncomingInvoice", "paid");
        DBUtil.dropColumnIfExists(getConnection(), "IncomingReturnedInvoice", "paid");
        DBUtil.dropColumnIfExists(getConnection(), "IncomingService", "paid");
        DBUtil.dropColumnIfExists(getConnection(), "OutgoingInvoice", "paid");
        DBUtil.dropColumnIfExists(getConnection(), "OutgoingService", "paid");
        DBUtil.dropColumnIfExists(getConnection(), "ReturnedInvoice", "paid");
        DBUtil.dropColumnIfExists(getConnection(), "SalesDocument", "paid");
    }
}
