/*
 * Fills a missing sendTime for delivery orders with deliveryStatus 2, deriving it from
 * createdTime. It runs only when the table and all three columns it reads or writes exist.
 */
package resto.db.upgrade.script.v2_4;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Выставляем время выдачи для тех заказов, которые уже пробиты(deliveryStatus = 2) перед апгрейдом
 */
public class SetCalculatedDeliverySendTime extends UpgradeScript {
    /**
     * Example: a createdTime of 12:00 gives a sendTime of 12:30. Rows that already have a sendTime
     * are left unchanged.
     */
    private static final String UPDATE_SEND_TIME_QUERY = "update AbstractDeliveryOrder \n" +
            "set sendTime = dateadd(minute,30,createdTime)\n" +
            "where deliveryStatus = 2 and sendTime is null";

    @Override
    public void runUpgradeScript() throws Exception {
        if (DBUtil.tableExists(getConnection(), "AbstractDeliveryOrder") &&
                DBUtil.columnExists(getConnection(), "AbstractDeliveryOrder", "sendTime") &&
                DBUtil.columnExists(getConnection(), "AbstractDeliveryOrder", "createdTime") &&
                DBUtil.columnExists(getConnection(), "AbstractDeliveryOrder", "deliveryStatus")) {
            DBUtil.execute(getConnection(), UPDATE_SEND_TIME_QUERY);
        }
    }
}
