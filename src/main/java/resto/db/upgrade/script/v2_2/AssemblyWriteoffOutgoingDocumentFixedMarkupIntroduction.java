/*
 * Calls DBUtil.fillColumn to give OutgoingInvoice, SalesDocument and SalesReturnDocument a
 * recalculateSumByCost column of the database's boolean type, with false as its value.
 */
package resto.db.upgrade.script.v2_2;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AssemblyWriteoffOutgoingDocumentFixedMarkupIntroduction extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        // The type name and false literal are asked of DBUtil for this connection, so no
        // database-specific boolean spelling is hardcoded here.
        final String bit = DBUtil.getBooleanTypeName(getConnection());
        final String bitDefaultValue = DBUtil.getBooleanValue(getConnection(), false);

        DBUtil.fillColumn(getConnection(), "OutgoingInvoice", "recalculateSumByCost", bit, false, bitDefaultValue);
        DBUtil.fillColumn(getConnection(), "SalesDocument", "recalculateSumByCost", bit, false, bitDefaultValue);
        DBUtil.fillColumn(getConnection(), "SalesReturnDocument", "recalculateSumByCost", bit, false, bitDefaultValue);
    }
}
