/*
 * Adds storeCostAffected to ReturnedInvoice with the database's boolean type through
 * DBUtil.fillColumn. The fill value is that database's literal for false.
 */
package resto.db.upgrade.script.v4_3;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddReturnedInvoiceStoreCostAffectedColumnUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        final String booleanType = DBUtil.getBooleanTypeName(getConnection());
        // The false literal is taken from DBUtil for this connection rather than written inline.
        final String defaultFalse = DBUtil.getBooleanValue(getConnection(), /*value*/ false);

        DBUtil.fillColumn(
            getConnection(),
            "ReturnedInvoice",
            "storeCostAffected",
            booleanType,
            false,
            defaultFalse
        );
    }
}
