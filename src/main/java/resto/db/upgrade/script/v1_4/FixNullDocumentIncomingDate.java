/*
 * Fills a null dateIncoming with the database server's current date, using getdate(), in each
 * table of a fixed list of document tables. runUpgradeScript names the tables. updateDocument
 * checks that each table exists before it runs one UPDATE, and it logs and skips any table that is
 * absent, so databases that lack some document types still upgrade.
 */
package resto.db.upgrade.script.v1_4;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

/**
 * Для документов, у которых поле dateIncoming не установлено, прописывает dateIncoming = текущая дата.
 */
public class FixNullDocumentIncomingDate extends UpgradeScript {
    @Override public void runUpgradeScript() throws Exception {
        // Each table is handled on its own, so the order of these calls has no effect on the
        // result.
        updateDocument("ClosedSessionDocument");
        updateDocument("ConsolidatedOrderDocument");
        updateDocument("InternalTransfer");
        updateDocument("TransformationDocument");
        updateDocument("SalesDocument");
        updateDocument("OutgoingInvoice");
        updateDocument("ReturnedInvoice");
        updateDocument("IncomingInvoice");
        updateDocument("IncomingInventory");
        updateDocument("PreparedRegisterDocument");
        updateDocument("WriteoffDocument");
        updateDocument("ProductionDocument");
        updateDocument("ProductionOrderDocument");
        updateDocument("TreeMenuChangeDocument");
        updateDocument("ProductReplacementDocument");
    }

    /**
     * tableName is formatted straight into the SQL. Rows that already have a date are untouched,
     * so a second run changes nothing.
     */
    private void updateDocument(String tableName) {
        if (DBUtil.tableExists(getConnection(), tableName))
            executeUpdate(new QueryBuilder(String.format(
                    "update %s set dateIncoming=getdate() where dateIncoming is null", tableName)));
        else
            log().info("Table does not exists, skipping: " + tableName);
    }
}
