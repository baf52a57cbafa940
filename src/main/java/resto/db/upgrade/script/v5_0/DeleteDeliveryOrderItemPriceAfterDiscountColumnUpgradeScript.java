/*
 * Removes the priceAfterDiscount column from the DeliveryOrderItem table through
 * DBUtil.dropColumnIfExists; the script does nothing else.
 */
package resto.db.upgrade.script.v5_0;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Delete priceAfterDiscount column in DeliveryOrderItem
 */
public class DeleteDeliveryOrderItemPriceAfterDiscountColumnUpgradeScript extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        DBUtil.dropColumnIfExists(getConnection(), "DeliveryOrderItem", "priceAfterDiscount");
    }

}
