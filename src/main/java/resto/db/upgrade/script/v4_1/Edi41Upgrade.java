/*
 * Rebuilds the primary key of the EdiOrderDocument_invoices link table on the ediOrder and
 * ediInvoice pair, both UNIQUEIDENTIFIER, with the default fill factor, then drops the
 * ediInvoice_index column if present.
 */
package resto.db.upgrade.script.v4_1;

import com.google.common.collect.Lists;

import resto.db.DBUtil;
import resto.db.upgrade.FillFactorGroup;
import resto.db.upgrade.UpgradeScript;
import resto.utils.Pair;

public class Edi41Upgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        DBUtil.updateColumnsPK(
                getConnection(),
                "EdiOrderDocument_invoices",
                FillFactorGroup.DEFAULT.getValue(),
                Lists.newArrayList(
                        Pair.create("ediOrder", "UNIQUEIDENTIFIER"),
                        Pair.create("ediInvoice", "UNIQUEIDENTIFIER")
                )
        );
        DBUtil.dropColumnIfExists(getConnection(), "EdiOrderDocument_invoices", "ediInvoice_index");
    }
}
