/*
 * Adds numeric columns sumNds and ndsPercent to AccountingTransaction, copies their values onto
 * INVOIC and SWROFF rows from paired NDSINC or NDSSAL rows, then drops AccountingTransactionSumm
 * if it exists. The columns are created first because the UPDATE both reads and writes them.
 */
package resto.db.upgrade.script.v4_2;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class UpdateAccountingTransactionNdsUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // Both new columns get the numeric type with precision that DBUtil reports for this
        // connection.
        String numericType = DBUtil.getNumericTypeWithPrecision(getConnection());
        DBUtil.createColumnIfNotExists(getConnection(), "AccountingTransaction", "sumNds", numericType);
        DBUtil.createColumnIfNotExists(getConnection(), "AccountingTransaction", "ndsPercent", numericType);

        // Pairs each INVOIC or SWROFF row with a different NDSINC or NDSSAL row that has the same
        // date, documentId and documentItemId, and the same from_product unless the first row's
        // from_product is null. The WHERE filters on nds.type, so rows without a partner drop out
        // and the LEFT JOIN acts as an inner join. Only pairs where exactly one side is null are
        // written. Example: an invoice row with sumNds null and a partner with sum 18 gets sumNds
        // 18 plus the partner's ndsPercent. A row with sumNds set and a partner sum of null is set
        // back to null.
        executeUpdate(
            "UPDATE AccountingTransaction                                                          \n" +
            "   SET sumNds = temp.sum                                                              \n" +
            "     , ndsPercent = temp.ndsPercent                                                   \n" +
            "  FROM (SELECT at.id                                                                  \n" +
            "             , nds.sum                                                                \n" +
            "             , nds.ndsPercent                                                         \n" +
            "          FROM AccountingTransaction at                                               \n" +
            "     LEFT JOIN AccountingTransaction nds ON (at.id <> nds.id                          \n" +
            "                                         AND at.date = nds.date                       \n" +
            "                                         AND at.documentId = nds.documentId           \n" +
            "                                         AND at.documentItemId = nds.documentItemId)  \n" +
            "         WHERE (at.from_product IS NULL OR at.from_product = nds.from_product)        \n" +
            "            AND at.type IN ('INVOIC', 'SWROFF')                                       \n" +
            "            AND nds.type IN ('NDSINC', 'NDSSAL')                                      \n" +
            "            AND (at.sumNds IS NULL AND nds.sum IS NOT NULL                            \n" +
            "              OR at.sumNds IS NOT NULL AND nds.sum IS NULL)) temp                     \n" +
            " WHERE AccountingTransaction.id = temp.id                                             \n"
        );

        // The existence check lets the script run on databases where this table is absent.
        if (DBUtil.tableExists(getConnection(), "AccountingTransactionSumm")) {
            DBUtil.dropTable(getConnection(), "AccountingTransactionSumm");
        }
    }
}
