/*
 * When the outgoingInvoiceType column exists, changes it to 20-character nullable text, then
 * replaces the codes 0 to 3 with invoice type names. Rows with any other value are left unchanged.
 */
package resto.db.upgrade.script.v4_5;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Меняет типы значений поля outgoingInvoiceType в таблице EgaisOutgoingInvoice
 */
public class AlterEgaisOutgoingInvoiceTypeUpgrade extends UpgradeScript {
    
    @Override
    public void runUpgradeScript() throws Exception {

        // The longest name, WB_INVOICE_FROM_ME, has 18 characters, which fits in this width.
        final String charType = DBUtil.getCharTypeName(getConnection(), 20);
        if (DBUtil.columnExists(getConnection(), "EgaisOutgoingInvoice", "outgoingInvoiceType")) {
            DBUtil.alterColumnIfExists(getConnection(), "EgaisOutgoingInvoice", "outgoingInvoiceType", charType, true);

            // Each statement matches only its own code, and no new value is a digit. The order of
            // the four therefore doesn't matter, and a rerun changes nothing.
            executeUpdate(
                "UPDATE EgaisOutgoingInvoice                        \n" +
                "   SET outgoingInvoiceType = 'WB_INVOICE_FROM_ME'  \n" +
                " WHERE outgoingInvoiceType = '0'                   \n"
            );
            executeUpdate(
                "UPDATE EgaisOutgoingInvoice                        \n" +
                "   SET outgoingInvoiceType = 'WB_RETURN_TO_ME'     \n" +
                " WHERE outgoingInvoiceType = '1'                   \n"
            );
            executeUpdate(
                "UPDATE EgaisOutgoingInvoice                        \n" +
                "   SET outgoingInvoiceType = 'WB_INVOICE_TO_ME'    \n" +
                " WHERE outgoingInvoiceType = '2'                   \n"
            );
            executeUpdate(
                "UPDATE EgaisOutgoingInvoice                        \n" +
                "   SET outgoingInvoiceType = 'WB_RETURN_FROM_ME'   \n" +
                " WHERE outgoingInvoiceType = '3'                   \n"
            );
        }
    }
}
