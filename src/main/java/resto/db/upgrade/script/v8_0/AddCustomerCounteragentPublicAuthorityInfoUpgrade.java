/*
 * Adds the counteragentInfo_projectCode and counteragentInfo_tenderCode character columns to
 * Customer, and does nothing when that table is absent.
 */
package resto.db.upgrade.script.v8_0;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Добавляет колонки для информации о государственном заказчике или участнике торгов в таблицу "Customer"
 */
public class AddCustomerCounteragentPublicAuthorityInfoUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (DBUtil.tableExists(getConnection(), "Customer")) {
            // The character type name depends on the connection's database, so it is looked up
            // once and shared by both columns.
            String stringType = DBUtil.getCharTypeName(getConnection());
            DBUtil.createOrAlterColumn(getConnection(), "Customer", "counteragentInfo_projectCode", stringType, true);
            DBUtil.createOrAlterColumn(getConnection(), "Customer", "counteragentInfo_tenderCode", stringType, true);
        }
    }
}
