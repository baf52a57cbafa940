/*
 * Moves each delivery order's discount card type out of the AbstractDeliveryOrder.discountCardType
 * column into its own DeliveryDiscount row, linked back through a new discountId column. The table
 * and the column are created first if they are missing. Every order that has a card type gets one
 * inserted discount row and an update of its discountId. The old column is dropped only after all
 * rows have been copied.
 */
package resto.db.upgrade.script.v2_3;

import org.intellij.lang.annotations.Language;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.utils.Pair;

public class CreateDeliveryDiscounts extends UpgradeScript
{
    /**
     * The parameters bind in the column order listed here: id, lastModifyNode, revision,
     * cardNumber, discountCardType.
     */
    private static final String INSERT_INTO_DELIVERY_DISCOUNT = "INSERT INTO DeliveryDiscount\n" +
            "           ([id]\n" +
            "           ,[lastModifyNode]\n" +
            "           ,[revision]\n" +
            "           ,[cardNumber]\n" +
            "           ,[discountCardType])\n" +
            "     VALUES\n" +
            "           (?,?,?,?,?)";

    private static final String UPDATE_DELIVERY_ORDER = "update AbstractDeliveryOrder set discountId = ? where id = ?";


    @Override
    public void runUpgradeScript() throws Exception
    {
        // A database without delivery orders has nothing to migrate, so nothing is created either.
        if (!DBUtil.tableExists(getConnection(), "AbstractDeliveryOrder"))
        {
            return;
        }

        if (!DBUtil.tableExists(getConnection(), "DeliveryDiscount"))
        {
            DBUtil.createOrAlterTable(getConnection(),
                    "DeliveryDiscount",
                    new Pair[]{
                            Pair.create("id", "uniqueidentifier not null primary key"),
                            Pair.create("lastModifyNode", "uniqueidentifier"),
                            Pair.create("revision", "int not null"),
                            Pair.create("discountCardType", "uniqueidentifier not null"),
                            Pair.create("cardNumber", "nvarchar(255)")
                    }
            );
        }
        DBUtil.createColumnIfNotExists(getConnection(), "AbstractDeliveryOrder", "discountId", "uniqueidentifier null");
        // Every inserted discount shares the current transaction revision.
        int revision = getXmlDao().getTransactionRevision();

        @Language("SQL") String sql = "select id, discountCardType, lastModifyNode from AbstractDeliveryOrder where discountCardType is not null";
        QueryBuilder builder = new QueryBuilder(sql);
        builder.executeQuery(getConnection(), resultSet -> {
            while (resultSet.next())
            {
                Guid discountCardType = Guid.fromByteArray(resultSet.getBytes("discountCardType"));
                // A row that yields no Guid is skipped and keeps a null discountId.
                if (discountCardType == null)
                {
                    continue;
                }

                Guid lastModifyNode = Guid.fromByteArray(resultSet.getBytes("lastModifyNode"));
                Guid deliveryOrderId = Guid.fromByteArray(resultSet.getBytes("id"));
                // Each order gets its own discount row, so two orders with the same card type get
                // two separate discounts.
                Guid discountId = Guid.next();

                // The old column holds no card number, so cardNumber is stored as null.
                String cardNumber = null;

                QueryBuilder queryBuilder = new QueryBuilder(INSERT_INTO_DELIVERY_DISCOUNT,
                        discountId,
                        lastModifyNode,
                        revision,
                        cardNumber,
                        discountCardType);
                queryBuilder.execute(getConnection());

                // The order is linked to the discount only after the discount row has been
                // inserted.
                queryBuilder = new QueryBuilder(UPDATE_DELIVERY_ORDER, discountId, deliveryOrderId);
                queryBuilder.execute(getConnection());
            }
        });

        // The column can be dropped only after the loop, because the select reads it; an order
        // whose row was skipped loses its value here.
        DBUtil.dropColumn(getConnection(), "AbstractDeliveryOrder", "discountCardType");
    }
}
