/*
 * Adds a billPrinted flag to Delivery and fills it from each delivery's status. It returns early
 * when the table is missing or the column already exists, so existing flags are never recomputed.
 */
package resto.db.upgrade.script.v1_5;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class AddBillPrintedFlagToDeliveryUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "Delivery"))
            return;
        
        if (DBUtil.columnExists(getConnection(), "Delivery", "billPrinted"))
            return;
        
        DBUtil.createColumnIfNotExists(getConnection(), "Delivery", "billPrinted", "tinyint");
        
        XMLEntityDao dao = getXmlDao();
        
        XMLEntity xmlEntity = dao.loadSingleton("CafeSetup");
        // Printing counts as happening at order payment when the deliverySettings property or its
        // print-time option is absent, as well as when the option says AT_ORDER_PAYMENT.
        boolean printAtOrderPayment = !xmlEntity.hasProperty("deliverySettings") ||
                !xmlEntity.getProperty("deliverySettings").hasProperty("deliveryBillPrintTimeOption") ||
                "AT_ORDER_PAYMENT".equals(xmlEntity.getProperty("deliverySettings").getProperty("deliveryBillPrintTimeOption").getText());
        
        // With AT_ORDER_PAYMENT the threshold is 1, so status 1 and above get billPrinted 1 and
        // status 0 gets 0. Any other option raises the threshold to 2. The two updates below use
        // complementary conditions around this value.
        int startStatus =  printAtOrderPayment ? 1 : 2;
        
        String updateDeliveriesWithPrintedBill = "UPDATE Delivery SET billPrinted = 1 where status >= ?";
        String updateDeliveriesWithNotPrintedBill = "UPDATE Delivery SET billPrinted = 0 where status < ?";
        new QueryBuilder(updateDeliveriesWithPrintedBill, startStatus).execute(getConnection());
        new QueryBuilder(updateDeliveriesWithNotPrintedBill, startStatus).execute(getConnection());
    }
}
