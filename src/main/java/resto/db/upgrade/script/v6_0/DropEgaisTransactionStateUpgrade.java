/*
 * Drops the EgaisTransactionState table if it exists and has no rows. A non-empty table is kept
 * and a warning is logged, so stored rows are not lost.
 */
package resto.db.upgrade.script.v6_0;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

/* Удаление таблицы EgaisTransactionState, если она пустая
 */
public class DropEgaisTransactionStateUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "EgaisTransactionState")) {
           return;
        }
        // The count comes back as a generic Number whose concrete type depends on the JDBC driver,
        // hence the cast and intValue.
        int rowsCount = ((Number) new QueryBuilder("SELECT COUNT(*) FROM EgaisTransactionState;", new Object[0])
            .uniqueResultStrict(getConnection())).intValue();
        if(rowsCount==0){
            DBUtil.dropTable(getConnection(), "EgaisTransactionState");
        } else {
            log().warn.format("Table is not empty: EgaisTransactionState");
        }
    }
}
