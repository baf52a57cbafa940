/*
 * Adds two GUID override value columns and two boolean enabled flags to ClosedSessionDocumentItem,
 * and does nothing when that table does not exist.
 */
package resto.db.upgrade.script.v8_1;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.updaters.ColumnsUpdater;

@AcceleratedUpgrade(
    table = "ClosedSessionDocumentItem",
    dateColumn = "",
    columnsUpdater = true)
public class AddClosedSessionDocumentItemConceptionOverrideUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "ClosedSessionDocumentItem")) {
            return;
        }

        // The type names and the false literal are obtained from the connection, so the column
        // definitions and the fill value match the database in use.
        String guidType = DBUtil.getGuidTypeName(getConnection());
        String booleanType = DBUtil.getBooleanTypeName(getConnection());
        String booleanFalse = DBUtil.getBooleanValue(getConnection(), false);

        DBUtil.createOrAlterColumn(getConnection(), "ClosedSessionDocumentItem", "cashFlowCategoryOverride_value", guidType,
            true);

        DBUtil.createOrAlterColumn(getConnection(), "ClosedSessionDocumentItem", "conceptionOverride_value", guidType,
            true);

        // Both flag columns get the boolean type and NOT NULL. Rows where either flag is null are
        // filled with false.
        new ColumnsUpdater(this)
            .updateTable("ClosedSessionDocumentItem")
            .column("cashFlowCategoryOverride_enabled").makeNotNull().setType(booleanType).fillWith(booleanFalse)
            .column("conceptionOverride_enabled").makeNotNull().setType(booleanType).fillWith(booleanFalse)
            .whereAnyColumnIsNull()
            .run();
    }
}
