/*
 * Copies product and amount from each incoming service item into both the from and to sides of
 * ISRV accounting transactions. A transaction matches an item when its documentItemId is the
 * item's id and its documentId is the item's invoice.
 */
package resto.db.upgrade.script.v3_5;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class CopyProductFromIncomingServiceItemToAccountingTransaction extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "IncomingServiceItem")) {
            return;
        }

        // A row with any one of the four fields null has all four rewritten to the item's values,
        // so partly filled rows become consistent, while complete rows are never touched.
        executeUpdate(
                "UPDATE at                                                                \n" +
                "   SET at.from_product = isi.product,                                    \n" +
                "       at.from_amount = isi.amount,                                      \n" +
                "       at.to_product = isi.product,                                      \n" +
                "       at.to_amount = isi.amount                                         \n" +
                "  FROM AccountingTransaction at                                          \n" +
                "  JOIN IncomingServiceItem isi ON (at.documentItemId = isi.id)           \n" +
                " WHERE at.type = 'ISRV'                                                  \n" +
                "   AND at.documentId = isi.invoice_id                                    \n" +
                "   AND (at.from_product IS NULL OR at.from_amount IS NULL                \n" +
                "       OR at.to_product IS NULL OR at.to_amount IS NULL);                \n");
    }
}
