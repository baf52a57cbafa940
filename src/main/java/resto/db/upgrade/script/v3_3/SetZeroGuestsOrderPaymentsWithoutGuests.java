package resto.db.upgrade.script.v3_3;

import resto.db.upgrade.UpgradeScript;

/**
 * Скрипт, устанавливающий кол-во гостей 0 во всех OrderPaymentEvent для нулевых заказов, не имеющих блюд
 */
public class SetZeroGuestsOrderPaymentsWithoutGuests extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        // The subquery compares the order id of each item with the [order] column; only zero-sum
        // orders with no ItemSaleEvent rows get numGuests set to 0.
        executeUpdate("update OrderPaymentEvent set numGuests = 0 where orderSum = 0 and (select COUNT(*) from ItemSaleEvent ise where ise.orderId = [order]) = 0");
    }
}
