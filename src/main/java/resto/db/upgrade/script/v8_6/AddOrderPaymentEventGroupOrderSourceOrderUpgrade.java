/*
 * Adds group-order and source-order references to OrderPaymentEvent. Each reference gets an id
 * column of the database's GUID type and a plain int number column, and columns that already exist
 * are skipped.
 */
package resto.db.upgrade.script.v8_6;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddOrderPaymentEventGroupOrderSourceOrderUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        String guidType = DBUtil.getGuidTypeName(getConnection());
        DBUtil.createColumnIfNotExists(getConnection(), "OrderPaymentEvent", "groupOrderId", guidType);
        DBUtil.createColumnIfNotExists(getConnection(), "OrderPaymentEvent", "groupOrderNum", "int");
        DBUtil.createColumnIfNotExists(getConnection(), "OrderPaymentEvent", "sourceOrderId", guidType);
        DBUtil.createColumnIfNotExists(getConnection(), "OrderPaymentEvent", "sourceOrderNum", "int");
    }
}
