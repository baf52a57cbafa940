/*
 * Adds an externalNumber character column to OrderPaymentEvent when that table exists, and leaves
 * the schema unchanged otherwise.
 */
package resto.db.upgrade.script.v8_0;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Добавляет колонку "externalNumber" в таблицу "OrderPaymentEvent"
 */
public class AddOrderPaymentEventExternalNumberColumnUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        // The type name is resolved before the table check, so it is fetched even when nothing is
        // changed.
        String charType = DBUtil.getCharTypeName(getConnection());

        if (DBUtil.tableExists(getConnection(), "OrderPaymentEvent"))
            DBUtil.createOrAlterColumn(getConnection(), "OrderPaymentEvent", "externalNumber", charType, true);
    }
}
