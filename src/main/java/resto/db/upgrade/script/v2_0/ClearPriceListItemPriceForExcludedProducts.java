/*
 * Nulls the price of every PriceListItem row with included = 0, and does nothing unless both the
 * price and included columns exist.
 */
package resto.db.upgrade.script.v2_0;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class ClearPriceListItemPriceForExcludedProducts extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.columnExists(getConnection(), "PriceListItem", "price"))
            return;

        if (!DBUtil.columnExists(getConnection(), "PriceListItem", "included"))
            return;

        DBUtil.execute(getConnection(), "UPDATE PriceListItem SET price = NULL WHERE included = 0 AND price IS NOT NULL");
    }
}
