/*
 * When the DetailedVatInvoice table exists, adds four character columns to it, each only if it is
 * missing: paDocumentType with length 40, paDocumentNumber with length 20, and cupCode and cigCode
 * with length 15 each.
 */
package resto.db.upgrade.script.v8_5;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddDetailedVatInvoicePaFieldsUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        // A database without the table is left unchanged, and the per-column existence checks let
        // the script run again without error.
        if (DBUtil.tableExists(getConnection(), "DetailedVatInvoice")) {
            DBUtil.createColumnIfNotExists(getConnection(), "DetailedVatInvoice", "paDocumentType", DBUtil.getCharTypeName(getConnection(), 40));
            DBUtil.createColumnIfNotExists(getConnection(), "DetailedVatInvoice", "paDocumentNumber", DBUtil.getCharTypeName(getConnection(), 20));
            DBUtil.createColumnIfNotExists(getConnection(), "DetailedVatInvoice", "cupCode", DBUtil.getCharTypeName(getConnection(), 15));
            DBUtil.createColumnIfNotExists(getConnection(), "DetailedVatInvoice", "cigCode", DBUtil.getCharTypeName(getConnection(), 15));
        }
    }
}
