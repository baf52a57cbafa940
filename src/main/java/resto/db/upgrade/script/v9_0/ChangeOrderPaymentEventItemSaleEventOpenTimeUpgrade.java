/*
 * Copies Reserve.guestComing into the openTime of ItemSaleEvent and OrderPaymentEvent through
 * ColumnsUpdater, matching rows by order id. The annotations list all three tables for the
 * accelerated upgrade. UpgradeOptions are picked once per database kind and passed to the
 * PostgreSQL ItemSaleEvent update and to the OrderPaymentEvent update.
 */
package resto.db.upgrade.script.v9_0;

import resto.db.DBUtil;
import resto.db.TableIndex;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.properties.ColumnsUpdaterAlgorithm;
import resto.db.upgrade.properties.UpgradeOptions;
import resto.db.upgrade.updaters.ColumnsUpdater;

/**
 * Заполнение поля openTime для записей в ItemSaleEvent и в OrderPaymentEvent:
 * -- берем время из таблицы Reserve (по guid заказа), если запись в Reserve существует
 * -- если записи в Reserve нет, то openTime оставляем как есть
 */
@AcceleratedUpgrade.Container({
        // Reserve is only read, by the subqueries below. The indexed orderId and order columns are
        // the ones used in the correlated lookups and the WHERE filters.
        @AcceleratedUpgrade(table = "Reserve", dateColumn = "date", columnsUpdater = false, readOnly = true,
                indexes = {@TableIndex(columnNames="orderId")}),
        @AcceleratedUpgrade(table = "ItemSaleEvent", dateColumn = "date", columnsUpdater = true,
                indexes = {@TableIndex(columnNames="orderId")}),
        @AcceleratedUpgrade(table = "OrderPaymentEvent", dateColumn = "date", columnsUpdater = true,
                indexes = {@TableIndex(columnNames="order")})
})
public class ChangeOrderPaymentEventItemSaleEventOpenTimeUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() {
        // The two option sets differ only in the first, third and fifth arguments, which are
        // swapped. The second argument 100, the fourth argument false and FILL_COLUMNS_PER_MONTH
        // are the same in both.
        UpgradeOptions upgradeOptions = DBUtil.isPostgreSQL(getConnection())
                ? new UpgradeOptions(false, 100, true, false, true, ColumnsUpdaterAlgorithm.FILL_COLUMNS_PER_MONTH)
                : new UpgradeOptions(true, 100, false, false, false, ColumnsUpdaterAlgorithm.FILL_COLUMNS_PER_MONTH);

        String tableItemSaleEvent = "ItemSaleEvent";
        // A missing ItemSaleEvent table skips only this update. OrderPaymentEvent is checked
        // separately below.
        if (DBUtil.tableExists(getConnection(), tableItemSaleEvent)) {
            // Условие WHERE сначала нужно, чтобы воспользоваться индексом по полю orderId
            if (DBUtil.isPostgreSQL(getConnection())) {
                // date_trunc removes fractions of a second, so 12:30:45.678 becomes 12:30:45.
                // LIMIT 1 keeps the subquery scalar when several Reserve rows share an orderId.
                // COALESCE keeps the old openTime when the subquery gives null.
                new ColumnsUpdater(this).updateTable(tableItemSaleEvent)
                        .column("openTime")
                        .fillWith("COALESCE(                                                                              \n"
                                + "   (SELECT date_trunc('seconds', Reserve.guestComing)                                  \n"
                                + "      FROM Reserve                                                                     \n"
                                + "     WHERE Reserve.orderId = ItemSaleEvent.orderId                                     \n"
                                + "      LIMIT 1)                                                                         \n"
                                + "    , openTime                                                                         \n"
                                + ")"
                        )
                        .where("ItemSaleEvent.orderId IN (SELECT orderId FROM Reserve)").run(upgradeOptions);
            } else {
                // This T-SQL branch subtracts the millisecond part, so 12:30:45.678 minus 678 ms
                // gives 12:30:45. TOP 1 takes the place of LIMIT 1. run() gets no upgradeOptions,
                // so the options built above for this database are not used.
                new ColumnsUpdater(this).updateTable(tableItemSaleEvent)
                        .column("openTime")
                        .fillWith("COALESCE(                                                                              \n"
                                + "   (SELECT TOP 1 DATEADD(ms, -DATEPART(ms, Reserve.guestComing), Reserve.guestComing)  \n"
                                + "      FROM Reserve                                                                     \n"
                                + "     WHERE Reserve.orderId = ItemSaleEvent.orderId)                                    \n"
                                + "   , openTime                                                                          \n"
                                + ")"
                        )
                        .where("ItemSaleEvent.orderId IN (SELECT orderId FROM Reserve)").run();
            }
        }

        String tableOrderPaymentEvent = "OrderPaymentEvent";
        if (DBUtil.tableExists(getConnection(), tableOrderPaymentEvent)) {
            // The TOP and LIMIT fragments come from DBUtil for the connected database. Both are
            // placed into a single shared query text, so no separate branches are needed.
            String top = DBUtil.getTopClauseOrEmpty(getConnection(), 1);
            String limit = DBUtil.getLimitClauseOrEmpty(getConnection(), 1);
            if (DBUtil.tableExists(getConnection(), tableOrderPaymentEvent)) {
                // Here guestComing is copied with its fractions of a second kept. order is quoted
                // because ORDER is an SQL reserved word.
                new ColumnsUpdater(this).updateTable(tableOrderPaymentEvent)
                        .column("openTime")
                        .fillWith("COALESCE(                                                                              \n"
                                + "   (SELECT " + top + " Reserve.guestComing                                       \n"
                                + "      FROM Reserve                                                                     \n"
                                + "     WHERE Reserve.orderId = OrderPaymentEvent.\"order\"" + limit + ")           \n"
                                + "    , openTime                                                                         \n"
                                + ")"
                        )
                        .where("OrderPaymentEvent.\"order\" IN (SELECT orderId FROM Reserve)").run(upgradeOptions);
            }
        }
    }
}
