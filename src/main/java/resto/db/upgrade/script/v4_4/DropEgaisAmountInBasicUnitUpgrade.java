/*
 * Drops the amountInBasicUnit column from the incoming and outgoing EGAIS invoice item tables
 * through DBUtil.dropColumnIfExists.
 */
package resto.db.upgrade.script.v4_4;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Удаляет поле amountInBasicUnit из таблиц EgaisIncomingInvoiceItem и EgaisOutgoingInvoiceItem
 */
public class DropEgaisAmountInBasicUnitUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        DBUtil.dropColumnIfExists(getConnection(), "EgaisIncomingInvoiceItem", "amountInBasicUnit");
        DBUtil.dropColumnIfExists(getConnection(), "EgaisOutgoingInvoiceItem", "amountInBasicUnit");
    }
}
