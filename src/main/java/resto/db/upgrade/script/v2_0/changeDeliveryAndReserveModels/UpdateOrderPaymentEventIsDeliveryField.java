/*
 * Adds an isDelivery flag to OrderPaymentEvent and fills it with 1 where some Delivery row
 * references the event's order, and with 0 otherwise. The flag column is ensured first, and then
 * one of two updates runs.
 */
package resto.db.upgrade.script.v2_0.changeDeliveryAndReserveModels;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.utils.Pair;

public class UpdateOrderPaymentEventIsDeliveryField extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        DBUtil.createOrAlterTable(getConnection(), "OrderPaymentEvent",
                Pair.create("id", "uniqueidentifier not null primary key"),
                Pair.create("isDelivery", "tinyint")
        );
        // The query compares against Delivery.orderId, so it only runs where both the table and
        // the column are present; elsewhere every event is set to 0.
        if(DBUtil.tableExists(getConnection(),"Delivery") && DBUtil.columnExists(getConnection(),"Delivery","orderId"))
            DBUtil.execute(getConnection(), UPDATE_DELIVERY_QUERY);
        else
            DBUtil.execute(getConnection(), "update OrderPaymentEvent set isDelivery = 0");
    }
    private final static String UPDATE_DELIVERY_QUERY =
    "update OrderPaymentEvent\n" +
            "set isDelivery =\n" +
            "case \n" +
            "   when exists (select * from Delivery where  Delivery.orderId = OrderPaymentEvent.[order]) then 1\n" +
            "else 0\n" +
            "end";
}
