/*
 * Adds a boolean isEdiDocument column to EdiOrderDocument, filled with the database's false value,
 * then sets it true for rows whose ediId_number is not null.
 */
package resto.db.upgrade.script.v5_4;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

/**
 * В EdiOrderDocument добавляется флаг - isEdiDocument; он выставляется для документов с заполненным ediId_number.
 */
@SuppressWarnings("unused")
public class AddIsEdiDocumentToEdiOrderDocumentUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        final String booleanType = DBUtil.getBooleanTypeName(getConnection());
        final String booleanFalse = DBUtil.getBooleanValue(getConnection(), false);
        DBUtil.fillColumn(getConnection(), "EdiOrderDocument", "isEdiDocument", booleanType, false, booleanFalse);

        // The UPDATE needs both the table and the ediId_number column. If either is missing,
        // isEdiDocument keeps its false fill.
        if (!DBUtil.tableExists(getConnection(), "EdiOrderDocument") || !DBUtil.columnExists(getConnection(), "EdiOrderDocument", "ediId_number")) {
            return;
        }

        // The true argument is bound to the single placeholder, so the value is written in the
        // database's own boolean form.
        new QueryBuilder(
            "UPDATE EdiOrderDocument SET isEdiDocument = ? \n" +
            " WHERE ediId_number IS NOT NULL               \n", true)
            .execute(getConnection());
    }
}
