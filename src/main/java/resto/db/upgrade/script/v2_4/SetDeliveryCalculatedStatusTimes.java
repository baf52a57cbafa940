/*
 * Back-fills cancelTime, actualTime and billTime on existing delivery orders from createdTime plus
 * a fixed offset, chosen by deliveryStatus. Each query goes with its target column to
 * updateDeliveryStatusTime, which runs it only when the table and the needed columns exist. A
 * missing column therefore skips just its own update.
 */
package resto.db.upgrade.script.v2_4;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Устанавливаем расчётные сроки перехода в разные статусы для доставочных заказов(из CREATED,COOKED,SENT в конечные статусы)
 * для уже существующих записей
 */
public class SetDeliveryCalculatedStatusTimes extends UpgradeScript {
    /**
     * Orders with status 4 get a cancelTime 60 minutes after creation. Rows that already have a
     * value are kept.
     */
    private static final String UPDATE_CANCEL_TIME_QUERY = "update AbstractDeliveryOrder \n" +
            "set cancelTime = dateadd(minute,60,createdTime)\n" +
            "where deliveryStatus = 4 and cancelTime is null";

    /**
     * Orders with status 3 get an actualTime 60 minutes after creation, for example 12:00 gives
     * 13:00.
     */
    private static final String UPDATE_ACTUAL_TIME_QUERY = "update AbstractDeliveryOrder \n" +
            "set actualTime = dateadd(minute,60,createdTime)\n" +
            "where deliveryStatus = 3 and actualTime is null";

    /**
     * Any positive status except 4 gets a billTime 30 minutes after creation. Status 0 and
     * cancelled orders are skipped.
     */
    private static final String UPDATE_BILL_TIME_QUERY = "update AbstractDeliveryOrder \n" +
            "set billTime = dateadd(minute,30,createdTime)\n" +
            "where deliveryStatus >0 and deliveryStatus <> 4 and billTime is null";

    @Override
    public void runUpgradeScript() throws Exception {
        updateDeliveryStatusTime(UPDATE_CANCEL_TIME_QUERY, "cancelTime");
        updateDeliveryStatusTime(UPDATE_ACTUAL_TIME_QUERY, "actualTime");
        updateDeliveryStatusTime(UPDATE_BILL_TIME_QUERY, "billTime");
    }

    /**
     * The table and the columns are checked again for each query, so any one query can be skipped
     * on its own.
     */
    private void updateDeliveryStatusTime(String updateQuery, String statusTimeColumnName) {
        if (DBUtil.tableExists(getConnection(), "AbstractDeliveryOrder") &&
                DBUtil.columnExists(getConnection(), "AbstractDeliveryOrder", "createdTime") &&
                DBUtil.columnExists(getConnection(), "AbstractDeliveryOrder", statusTimeColumnName) &&
                DBUtil.columnExists(getConnection(), "AbstractDeliveryOrder", "deliveryStatus")) {
            DBUtil.execute(getConnection(), updateQuery);
        }
    }
}
