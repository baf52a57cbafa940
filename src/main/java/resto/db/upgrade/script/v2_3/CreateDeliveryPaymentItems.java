/*
 * Turns the single paymentType and sumToPay of each delivery order into a DeliveryPaymentItem row,
 * then drops AbstractDeliveryOrder.paymentType. Column types come from DBUtil for the connected
 * database, and the table is created when it is absent. runUpgradeScript streams every order
 * through processDeliveryOrder, which inserts one item for each order that has a payment type.
 * Orders with no payment type get no item.
 */
package resto.db.upgrade.script.v2_3;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.intellij.lang.annotations.Language;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.utils.Pair;

public class CreateDeliveryPaymentItems extends UpgradeScript
{
    /**
     * processDeliveryOrder must bind its parameters in this order: dtype, id, lastModifyNode,
     * revision, paymentType, sum, cardNumber, deliveryOrder_id.
     */
    private static final String INSERT_INTO_DELIVERY_PAYMENT_ITEM =
            "INSERT INTO DeliveryPaymentItem\n" +
                    "           ([dtype]\n" +
                    "           ,[id]\n" +
                    "           ,[lastModifyNode]\n" +
                    "           ,[revision]\n" +
                    "           ,[paymentType]\n" +
                    "           ,[sum]\n" +
                    "           ,[cardNumber]\n" +
                    "           ,[deliveryOrder_id])\n" +
                    "     VALUES\n" +
                    "           (?,?,?,?,?,?,?,?)";

    @Override
    public void runUpgradeScript() throws Exception
    {
        if (!DBUtil.tableExists(getConnection(), "AbstractDeliveryOrder"))
        {
            return;
        }

        // The type names are read from the connection, so the created table matches the database
        // in use.
        String numericType = DBUtil.getNumericTypeWithPrecision(getConnection());
        String guidType = DBUtil.getGuidTypeName(getConnection());
        String charType = DBUtil.getCharTypeName(getConnection());

        // The dtype column is five characters wide, which fits the CDPI discriminator written for
        // every migrated item.
        if (!DBUtil.tableExists(getConnection(), "DeliveryPaymentItem"))
        {
            // таблица пока не создана, создаем ее
            DBUtil.createOrAlterTable(getConnection(),
                    "DeliveryPaymentItem",
                    new Pair[]{
                            Pair.create("id", guidType + " not null primary key"),
                            Pair.create("dtype", DBUtil.getCharTypeName(getConnection(), 5) + " not null"),
                            Pair.create("lastModifyNode", guidType),
                            Pair.create("revision", "int not null"),
                            Pair.create("paymentType", guidType + " not null"),
                            Pair.create("deliveryOrder_id", guidType + " not null"),
                            Pair.create("sum", numericType),
                            Pair.create("cardNumber", charType)
                    }
            );
        }

        // Every inserted item shares the current transaction revision.
        int revision = getXmlDao().getTransactionRevision();

        // The select reads all orders, including those without a payment type, and
        // processDeliveryOrder filters those out.
        @Language("SQL") String sql = "select id, paymentType, sumToPay, lastModifyNode from AbstractDeliveryOrder";
        QueryBuilder builder = new QueryBuilder(sql);
        builder.executeQuery(getConnection(), resultSet -> {
            while (resultSet.next())
            {
                processDeliveryOrder(revision, resultSet);
            }
        });

        // The column can be dropped only after the loop, because the select reads it; sumToPay
        // stays on the order.
        DBUtil.dropColumn(getConnection(), "AbstractDeliveryOrder", "paymentType");
    }

    private void processDeliveryOrder(int revision, ResultSet resultSet) throws SQLException
    {
        Guid paymentType = Guid.fromByteArray(resultSet.getBytes("paymentType"));
        // An order with no payment type gets no item, and its payment type is lost when the column
        // is dropped.
        if (paymentType == null)
        {
            return;
        }

        Guid lastModifyNode = Guid.fromByteArray(resultSet.getBytes("lastModifyNode"));
        Guid deliveryOrderId = Guid.fromByteArray(resultSet.getBytes("id"));
        BigDecimal sumToPay = resultSet.getBigDecimal("sumToPay");

        Guid paymentItemId = Guid.next();
        String cardNumber = null;
        // The whole sumToPay becomes the item's sum; for example, an order with sumToPay 1500.00
        // gets one CDPI item of 1500.00 with a null card number.
        QueryBuilder queryBuilder = new QueryBuilder(INSERT_INTO_DELIVERY_PAYMENT_ITEM,
                "CDPI",
                paymentItemId,
                lastModifyNode,
                revision,
                paymentType,
                sumToPay,
                cardNumber,
                deliveryOrderId);
        queryBuilder.execute(getConnection());
    }
}
