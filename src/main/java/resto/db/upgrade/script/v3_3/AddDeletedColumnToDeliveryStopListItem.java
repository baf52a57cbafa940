/*
 * Asks DBUtil.fillColumn to give DeliveryStopListItem's deleted column the false value. The type
 * name and the literal are taken from the connection, so the boolean SQL matches the database.
 */
package resto.db.upgrade.script.v3_3;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Добавляет колонку deleted в таблицу DeliveryStopListItem
 */
public class AddDeletedColumnToDeliveryStopListItem extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        final String booleanType = DBUtil.getBooleanTypeName(getConnection());
        final String booleanFalse = DBUtil.getBooleanValue(getConnection(), false);
        DBUtil.fillColumn(getConnection(), "DeliveryStopListItem", "deleted", booleanType, false, booleanFalse);
    }
}
