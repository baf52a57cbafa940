/*
 * Adds a nullable orderPaymentEventId column to OrderCustomer when it is missing, typed uuid on
 * PostgreSQL and uniqueidentifier otherwise. It then copies the id and date of the order's payment
 * event into every OrderCustomer row.
 */
package resto.db.upgrade.script.v4_3;

import java.sql.Connection;

import org.intellij.lang.annotations.Language;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Скрипт для добавления и заполнения поля orderPaymentEventId в таблице OrderCustomer
 */
public class OrderCustomerAddOrderPaymentEventIdUpgrade extends UpgradeScript {

    /**
     * The source joins on order only, so an order with several payment events gives several source
     * rows for one target row; which one wins is left to the database.
     */
    @Language("SQL")
    private static final String SQL =   
            "UPDATE OrderCustomer \n" +
            "SET orderPaymentEventId = source.id, \"date\" = source.\"date\" FROM \n" +
            "   (SELECT oc.\"orderid\", oc.\"customerid\", ope.\"id\", ope.\"date\" \n" +
            "   FROM OrderCustomer oc \n" +
            "   JOIN OrderPaymentEvent ope \n" +
            "   ON oc.\"orderid\" = ope.\"order\") source \n" +
            "WHERE OrderCustomer.\"orderid\" = source.\"orderid\" AND OrderCustomer.\"customerid\" = source.\"customerid\";";

    @Override
    public void runUpgradeScript() throws Exception {
        Connection connection = getConnection();
        // The update runs on every run, including when the column already existed, so rows are
        // refreshed from their current payment event.
        if (DBUtil.tableExists(connection, "OrderCustomer")) {
            if (!DBUtil.columnExists(connection, "OrderCustomer", "orderPaymentEventId")) {
                if(DBUtil.isPostgreSQL(connection)) {
                    DBUtil.createNullableColumn(connection, "OrderCustomer", "orderPaymentEventId", "uuid");
                } else {
                    DBUtil.createNullableColumn(connection, "OrderCustomer", "orderPaymentEventId", "uniqueidentifier");
                }
            }
            executeUpdate(SQL);
        }
    }
}
