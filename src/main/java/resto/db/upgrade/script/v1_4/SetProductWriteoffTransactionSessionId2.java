/*
 * Fills a null session_id in productwriteoffevent and AccountingTransaction from whichever
 * document table holds a row with the matching id. A fixed list of document tables is first
 * narrowed to those that exist and have a sessionId column. One coalesce update per target table
 * is then built over the tables that remain.
 */
package resto.db.upgrade.script.v1_4;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

public class SetProductWriteoffTransactionSessionId2 extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        final List<String>tableNames = Lists.newArrayList("SalesDocument", "WriteoffDocument", "ProductionDocument", "InternalTransfer", "OutgoingInvoice", "ReturnedInvoice", "IncomingInventory");

        // An explicit iterator is used so tables can be removed during the loop; removing from the
        // list inside a for-each would throw ConcurrentModificationException.
        for (Iterator<String> it = tableNames.iterator(); it.hasNext();) {
            final String tableName = it.next();
            if (!DBUtil.tableExists(getConnection(), tableName) || !DBUtil.columnExists(getConnection(), tableName, "sessionId")) {
                it.remove();
            }
        }

        log().info("Updating session id in tables: " + tableNames);

        if (!tableNames.isEmpty()) {
            updateSessionId(tableNames, "productwriteoffevent", "writeoffDocumentId");
            updateSessionId(tableNames, "AccountingTransaction", "documentId");
        }
    }

    /**
     * Builds one update for updatingTableName. For example, tables [SalesDocument,
     * WriteoffDocument] with productwriteoffevent/writeoffDocumentId give: set session_id =
     * coalesce((select sessionId from SalesDocument where
     * id=productwriteoffevent.writeoffDocumentId), (select sessionId from WriteoffDocument where
     * ...), NULL). The first table in list order with a match wins.
     */
    private void updateSessionId(List<String> tableNames, final String updatingTableName, final String joinColumnName) {
        QueryBuilder builder = new QueryBuilder("update " + updatingTableName + " set session_id = coalesce(\n");
        for (String tableName: tableNames) {
            builder.append(String.format("\t(select sessionId from %s where id=%s.%s),\n",
                    tableName, updatingTableName, joinColumnName));
        }
        // The trailing NULL closes the argument list after the last comma. The filter leaves rows
        // whose session_id is already set, so a rerun only touches rows that are still null.
        builder.append("NULL)\nwhere session_id is null");
        executeUpdate(builder);
    }
}
