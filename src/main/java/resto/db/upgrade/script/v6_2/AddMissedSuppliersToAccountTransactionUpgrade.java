/*
 * Fills in the counteragent on NDSSAL accounting transactions from the supplier of the returned
 * invoice they point to. It then drops the ATransactionSum, ATransactionSumSession and
 * ATransactionBalance tables if they exist.
 */
package resto.db.upgrade.script.v6_2;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddMissedSuppliersToAccountTransactionUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // The join is documentId = ReturnedInvoice.id, so an NDSSAL transaction with no matching
        // returned invoice keeps its current to_counteragent.
        if(DBUtil.tableExists(getConnection(), "ReturnedInvoice")) {
            executeUpdate("" +
                    "UPDATE AccountingTransaction       \n" +
                    "   SET to_counteragent = ri.supplier   \n" +
                    "   FROM ReturnedInvoice ri             \n" +
                    "   WHERE documentId = ri.id            \n" +
                    "       AND type = 'NDSSAL'             \n");
        }

        // Each drop is guarded by an existence check, so a database without the table passes
        // through.
        if (DBUtil.tableExists(getConnection(), "ATransactionSum")) {
            DBUtil.dropTable(getConnection(), "ATransactionSum");
        }

        if (DBUtil.tableExists(getConnection(), "ATransactionSumSession")) {
            DBUtil.dropTable(getConnection(), "ATransactionSumSession");
        }

        if (DBUtil.tableExists(getConnection(), "ATransactionBalance")) {
            DBUtil.dropTable(getConnection(), "ATransactionBalance");
        }
    }
}
