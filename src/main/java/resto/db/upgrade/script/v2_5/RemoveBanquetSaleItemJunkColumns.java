/*
 * Drops the revision and date columns from BanquetSaleItem, each only if present, and returns when
 * the table is missing.
 */
package resto.db.upgrade.script.v2_5;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class RemoveBanquetSaleItemJunkColumns extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if( !DBUtil.tableExists( getConnection(), "BanquetSaleItem" ) ) {
            return;
        }
        DBUtil.dropColumnIfExists( getConnection(), "BanquetSaleItem", "revision" );
        DBUtil.dropColumnIfExists( getConnection(), "BanquetSaleItem", "date" );
    }
}
