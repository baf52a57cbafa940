/*
 * Gives delivery orders per-order guests. It makes sure the DeliveryOrderGuest table and the
 * DeliveryOrderItem.guestId column exist, creates one guest for each order that has none, then
 * points every item without a guest at its order's guest. The steps must run in this order,
 * because the item update reads the guests the insert creates.
 */
package resto.db.upgrade.script.v3_3;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.utils.Pair;

public class CreateDeliveryOrderGuestUpgrade extends UpgradeScript {

    /**
     * The guest name is surname, a space and name, trimmed, so a null surname leaves just the
     * name; revision is 0 and lastModifyNode is null. Because of the inner join, an order with no
     * matching Customer row gets no guest.
     */
    private static final String INSERT_GUEST_IF_NOT_EXISTS
            = "insert into DeliveryOrderGuest"
            + " select NEWID(), null, 0, LTRIM(RTRIM(ISNULL(cust.surname, '') + ' ' + cust.name)), deli.id"
            + " from AbstractDeliveryOrder deli"
            + " inner join Customer cust on deli.customerId = cust.id"
            + " where not exists (select 1 from DeliveryOrderGuest guests where guests.deliveryOrder_id = deli.id)";

    /**
     * The subquery must return at most one guest per order for the update to succeed; the insert
     * above adds a guest only to orders that have none.
     */
    private static final String UPDATE_ORDER_ITEMS_GUESTID
            = "update DeliveryOrderItem set guestId = (SELECT id from DeliveryOrderGuest"
            + " where deliveryOrder_id = DeliveryOrderItem.deliveryOrder_id) where guestId is null";

    private static final String DELIVERY_ORDER_ITEM = "DeliveryOrderItem";
    private static final String DELIVERY_ORDER_GUEST = "DeliveryOrderGuest";
    private static final String GUEST_ID = "guestId";
    private static final String ABSTRACT_DELIVERY_ORDER = "AbstractDeliveryOrder";

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), ABSTRACT_DELIVERY_ORDER)) {
            return;
        }

        DBUtil.createOrAlterTable(getConnection(), DELIVERY_ORDER_GUEST, new Pair[]{
            Pair.create("id", "uniqueidentifier not null primary key"),
            Pair.create("lastModifyNode", "uniqueidentifier"),
            Pair.create("revision", "int not null"),
            Pair.create("name", "nvarchar(255)"),
            Pair.create("deliveryOrder_id", "uniqueidentifier not null")});

        DBUtil.createColumnIfNotExists(getConnection(), DELIVERY_ORDER_ITEM, GUEST_ID, "uniqueidentifier");

        new QueryBuilder(INSERT_GUEST_IF_NOT_EXISTS).execute(getConnection());

        executeUpdate(UPDATE_ORDER_ITEMS_GUESTID);

        DBUtil.alterColumnIfExists(getConnection(), DELIVERY_ORDER_ITEM, GUEST_ID, "uniqueidentifier", true);
    }
}
