/*
 * Goes through ITEM_TABLES and, for each table that exists, creates or alters a productSize column
 * of the database's GUID type, then fills an amountFactor column of the precision numeric type
 * with 1.
 */
package resto.db.upgrade.script.v5_0;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddDocumentItemProductSizeAndAmountFactorUpgrade extends UpgradeScript {

    /**
     * Each name is checked with tableExists before use, so a database that lacks some of these
     * tables is still upgraded for the ones it has.
     */
    private static final String[] ITEM_TABLES = {
            "OutgoingInvoiceItem",
            "ProductionDocumentItem",
            "SalesDocumentItem",
            "SalesReturnDocumentItem",
            "TransformationDocumentItem",
            "WriteoffDocumentItem",
            "ProductWriteoffEvent" };

    @Override
    public void runUpgradeScript() throws Exception {
        final String guidTypeName = DBUtil.getGuidTypeName(getConnection());
        // Both type names depend only on the connection's database, so they are resolved once
        // before the loop.
        final String numericTypeName = DBUtil.getNumericTypeWithPrecision(getConnection());

        for (String tableName : ITEM_TABLES) {
            if (DBUtil.tableExists(getConnection(), tableName)) {
                DBUtil.createOrAlterColumn(getConnection(), tableName, "productSize", guidTypeName, true);
                // Existing rows in each table get amountFactor 1 through the fill value.
                DBUtil.fillColumn(
                        getConnection(),
                        tableName,
                        "amountFactor",
                        numericTypeName,
                        false,
                        "1"
                );
            }
        }
    }
}
