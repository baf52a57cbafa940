/*
 * Makes sure DeliveryPaymentItem has an isExternal column, adding it as nullable if it is missing.
 * It then sets every null value to 0 and alters the column. If the table is absent, the script
 * returns without change.
 */
package resto.db.upgrade.script.v3_5;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

/**
 * Состояние БД: в таблице DeliveryPaymentItem есть поле isExternal и во всех строках его значение false
 */
public class AddIsExternalColumnToDeliveryPaymentItem extends UpgradeScript {
    private static final String SET_DPI_COLUMN_TO_FALSE =
            "update DeliveryPaymentItem set isExternal = 0 where isExternal is null";

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "DeliveryPaymentItem")) {
            return;
        }

        if (!DBUtil.columnExists(getConnection(), "DeliveryPaymentItem", "isExternal")) {
            DBUtil.createNullableColumn(getConnection(), "DeliveryPaymentItem", "isExternal", "tinyint");
        }

        // Only null values are touched, so rows already set to 1 keep that value on a rerun; this
        // step must come before the alter so that no row is left null.
        new QueryBuilder(SET_DPI_COLUMN_TO_FALSE).execute(getConnection());
        DBUtil.alterColumnIfExists(getConnection(), "DeliveryPaymentItem", "isExternal", "tinyint", true);
    }
}
