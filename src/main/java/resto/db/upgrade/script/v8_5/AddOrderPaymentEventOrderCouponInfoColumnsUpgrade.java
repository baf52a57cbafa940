/*
 * When OrderPaymentEvent exists, adds the character columns couponInfoNumber and couponInfoSeries
 * to it, each only if missing, using the character type name that is fetched without a length.
 */
package resto.db.upgrade.script.v8_5;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddOrderPaymentEventOrderCouponInfoColumnsUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // Nothing is done for databases that lack the table.
        if (!DBUtil.tableExists(getConnection(), "OrderPaymentEvent")) {
            return;
        }

        DBUtil.createColumnIfNotExists(getConnection(), "OrderPaymentEvent",
                "couponInfoNumber", DBUtil.getCharTypeName(getConnection()));
        DBUtil.createColumnIfNotExists(getConnection(), "OrderPaymentEvent",
                "couponInfoSeries", DBUtil.getCharTypeName(getConnection()));
    }
}
