/*
 * Drops SalesReturnDocument together with SalesReturnDocumentItem when the document table is
 * missing, is empty, or has no rows with status 1. Otherwise both tables are kept. Every drop of
 * the item table uses the IfExists form, because it may be absent even when the document table
 * exists.
 */
package resto.db.upgrade.script.v6_0;

import java.sql.Connection;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

/**
 * Удаление таблиц SalesReturnDocument и SalesReturnDocumentItem, если они пустые.
 * Если не пустые, проверить записи, дропнуть, если нет документов со статусом 1.
 */
public class DropSalesReturnDocumentTableUpgrade extends UpgradeScript {
    private static final String SALES_RETURN_DOCUMENT = "SalesReturnDocument";
    private static final String SALES_RETURN_DOCUMENT_ITEM = "SalesReturnDocumentItem";

    @Override
    public void runUpgradeScript() throws Exception {
        final Connection conn = getConnection();

        if (!DBUtil.tableExists(conn, SALES_RETURN_DOCUMENT)) {
            // Even with no document table, a leftover item table is still removed.
            DBUtil.dropTableIfExists(conn, SALES_RETURN_DOCUMENT_ITEM);
            return;
        }

        if (DBUtil.isEmptyTable(conn, SALES_RETURN_DOCUMENT)) {
            DBUtil.dropTable(conn, SALES_RETURN_DOCUMENT);
            DBUtil.dropTableIfExists(conn, SALES_RETURN_DOCUMENT_ITEM);
            return;
        }

        // 0L is passed to uniqueResult as the fallback. Example: three documents with statuses 2,
        // 2 and 1 give a count of 1, so both tables stay.
        final Number rowCount = (Number) new QueryBuilder(
            "SELECT COUNT (id) FROM " + SALES_RETURN_DOCUMENT + " WHERE status = 1",
        new Object[0]).uniqueResult(conn, 0L);

        if (rowCount.longValue() == 0) {
            DBUtil.dropTable(conn, SALES_RETURN_DOCUMENT);
            DBUtil.dropTableIfExists(conn, SALES_RETURN_DOCUMENT_ITEM);
        }

    }
}
