/*
 * Sets discount to zero in ItemSaleEvent rows whose deletedWithWriteoff is not 2 and that have
 * neither removalType nor writeoffPaymentType, skipping rows already at zero.
 */
package resto.db.upgrade.script.v4_3;

import resto.db.upgrade.UpgradeScript;

/**
 * Обнуление скидки в ItemSaleEvent для неудаленных позиций
 * без removalType и writeoffPaymentType.
 *
 */
public class UpdateNotDeletedItemSaleEventDiscount extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // Under SQL comparison rules, a NULL deletedWithWriteoff or discount fails the <> tests,
        // so such rows keep their discount.
        executeUpdate("UPDATE ItemSaleEvent               \n" +
                      "   SET discount = 0                \n" +
                      " WHERE deletedWithWriteoff <> 2    \n" +
                      "   AND removalType is NULL         \n" +
                      "   AND writeoffPaymentType is NULL \n" +
                      "   AND discount <> 0               \n");
    }
}
