/*
 * Removes the KONTUR_ORDER and KONTUR_INCOMING_INVOICE document types from numbering settings and
 * numbering state. It also adds a required dtype column to IncomingInvoice and renames several EDI
 * order columns. Table and column checks guard most steps, so each change is applied only where
 * the old layout is still present.
 */
package resto.db.upgrade.script.v4_0;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class EdiUpgrade extends UpgradeScript {

    /**
     * The id is a fixed literal, so it does not follow the class name.
     */
    @Override
    @NotNull
    public String getId() {
        return "EdiUpgrade4";
    }

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao xmlDao = getXmlDao();

        for (XMLEntity entity : xmlDao.loadAll("DocumentNumberingSettings")) {
            // Entities without a documentType property are left alone.
            if (entity.containsProperty("documentType")) {
                String documentType = entity.getProperty("documentType").getText();
                if ("KONTUR_ORDER".equals(documentType) || "KONTUR_INCOMING_INVOICE".equals(documentType)) {
                    xmlDao.delete(entity);
                }
            }
        }

        if (DBUtil.tableExists(getConnection(), "IncomingInvoice")) {
            if (!DBUtil.columnExists(getConnection(), "IncomingInvoice", "dtype")) {
                // The column is added as nullable, filled with INV for every existing row, and
                // only then made NOT NULL. Adding it as NOT NULL directly would fail on a table
                // that already has rows.
                DBUtil.execute(getConnection(), "ALTER TABLE IncomingInvoice ADD dtype VARCHAR(8)");
                DBUtil.execute(getConnection(), "UPDATE IncomingInvoice SET dtype = 'INV'");
                DBUtil.execute(getConnection(), "ALTER TABLE IncomingInvoice ALTER COLUMN dtype VARCHAR(8) NOT NULL");
            }
        }

        if (DBUtil.tableExists(getConnection(), "DocumentNumberingState")) {
            // Each fragment ends in spaces, so the concatenated SQL keeps its words apart.
            DBUtil.execute(getConnection(), "DELETE                                              " +
                                            "FROM DocumentNumberingState                      " +
                                            "WHERE documentType                                   " +
                                            "IN ('KONTUR_ORDER', 'KONTUR_INCOMING_INVOICE')");
        }

        // The rename runs only when ediOrder_id is not already there, so a table holding both
        // names is left as it is.
        if (!DBUtil.columnExists(getConnection(), "EdiOrderItem", "ediOrder_id")) {
            DBUtil.renameColumnIfExists(getConnection(), "EdiOrderItem", "ediOrderId", "ediOrder_id");
        }

        DBUtil.renameColumnIfExists(getConnection(), "EdiOrderItem", "externalProductCode", "savedExternalProductCode");
        DBUtil.renameColumnIfExists(getConnection(), "EdiOrderItem", "internalProductCode", "savedInternalProductCode");

        DBUtil.renameColumnIfExists(getConnection(), "EdiOrderDocument_invoices", "ediInvoice_idx", "ediInvoice_index");
        DBUtil.renameColumnIfExists(getConnection(), "EdiOrderDocument_invoices", "ediOrder_id", "ediOrder");
        DBUtil.renameColumnIfExists(getConnection(), "EdiOrderDocument_invoices", "ediInvoice_id", "ediInvoice");

        // Same guard as for EdiOrderItem: ediOrderId is renamed only when ediOrder is absent.
        if (!DBUtil.columnExists(getConnection(), "IncomingInvoice", "ediOrder")) {
            DBUtil.renameColumnIfExists(getConnection(), "IncomingInvoice", "ediOrderId", "ediOrder");
        }
    }
}
