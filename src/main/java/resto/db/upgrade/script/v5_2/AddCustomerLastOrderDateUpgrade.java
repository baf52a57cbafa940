/*
 * Adds the lastOrderDate, receivesNotifications and gender columns to Customer and gives existing
 * rows default notification and gender values. It then alters the two defaulted columns with the
 * extra flag and backfills lastOrderDate from closed deliveries. When RMS replication is on,
 * Customer is also queued for forced replication. The backfill runs only when the Delivery table
 * has both closeTime and status columns.
 */
package resto.db.upgrade.script.v5_2;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

/**
 * Добавляет покупателю дату последнего заказа, признак получения уведомлений и пол.
 * Дату последнего заказа заполняет по закрытым доставкам.
 */
public class AddCustomerLastOrderDateUpgrade extends UpgradeScript {
    /** {@inheritDoc} */
    @Override
    public void runUpgradeScript() throws Exception {
        // Databases without a Customer table are left untouched, and no replication class is
        // queued for them.
        if (!DBUtil.tableExists(getConnection(), "Customer")) {
            return;
        }
        if( isReplicatingRMS() ) {
            addForcedReplicationClass("Customer");
        }

        // Type names are asked from the connection because boolean and date-time column types
        // differ between database engines.
        final String boolTypeName = DBUtil.getBooleanTypeName(getConnection());
        final String dateTimeTypeName = DBUtil.getDateTimeTypeName(getConnection());

        // 1. обновляем табличку
        DBUtil.createColumnIfNotExists(getConnection(), "Customer", "lastOrderDate", dateTimeTypeName);
        DBUtil.createColumnIfNotExists(getConnection(), "Customer", "receivesNotifications", boolTypeName);
        DBUtil.createColumnIfNotExists(getConnection(), "Customer", "gender", "int");

        // old customers are default
        new QueryBuilder(
            "UPDATE Customer                   \n" +
            "SET    receivesNotifications = ?, \n" +
            "       gender = 0                 \n",
            new Object[]{true})
            .execute(getConnection());

        // The alter runs after the UPDATE, so each existing row already holds a value when the
        // column definition is changed.
        DBUtil.alterColumnIfExists(getConnection(), "Customer", "receivesNotifications", boolTypeName, true);
        DBUtil.alterColumnIfExists(getConnection(), "Customer", "gender", "int", true);

        // 2. заполняем дату последнего заказа по закрытым доставкам
        if (!DBUtil.columnExists(getConnection(), "Delivery", "closeTime")) {
            // The columns have been added and defaulted by this point, so returning here only
            // skips the backfill.
            return;
        }

        // The backfill takes the latest closeTime per customerId among deliveries with status 3.
        // Customers that already have a lastOrderDate keep it. Customers with no matching delivery
        // stay NULL.
        if (DBUtil.columnExists(getConnection(), "Delivery", "status")) {
            //noinspection SqlResolve
            executeUpdate(
                "UPDATE Customer                                  \n" +
                "   SET lastOrderDate = maxCreateTime             \n" +
                "  FROM (SELECT max(closeTime) AS maxCreateTime   \n" +
                "             , customerId                        \n" +
                "          FROM Delivery                          \n" +
                "         WHERE status = 3                        \n" +
                "      GROUP BY customerId) d                     \n" +
                " WHERE Customer.id = d.customerId                \n" +
                "   AND lastOrderDate IS NULL;                    \n");
        }
    }
}
