/*
 * Deletes EgaisBTicket rows that are linked to an invoice and then drops the invoice_id column.
 * This happens only when both the table and the column exist.
 */
package resto.db.upgrade.script.v4_3;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class DeleteEgaisBTicketLinkToInvoicesUpgrade extends UpgradeScript {

    @NotNull
    @Override
    public String getId() {
        // The script id is the public CHANGE_ID constant.
        return CHANGE_ID;
    }

    @Override
    public void runUpgradeScript() throws Exception {
        if (DBUtil.tableExists(getConnection(), "EgaisBTicket") && DBUtil.columnExists(getConnection(), "EgaisBTicket", "invoice_id")) {
            // Rows are deleted before the column is dropped, because the filter needs invoice_id.
            executeUpdate("DELETE FROM EgaisBTicket WHERE invoice_id IS NOT NULL");
            DBUtil.dropColumnIfExists(getConnection(), "EgaisBTicket", "invoice_id");
        }
    }

    public static final String CHANGE_ID = "DeleteEgaisBTicketLinkToInvoices";
}
