/*
 * Makes sure DeliveryPaymentItem has an isProcessedExternally column, adding it as nullable if it
 * is missing. It then sets every null value to 0 and alters the column. If the table is absent,
 * the script returns without change.
 */
package resto.db.upgrade.script.v3_5;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

/**
 * Состояние БД: в таблице DeliveryPaymentItem есть поле isProcessedExternally и во всех строках его значение false
 */
public class AddIsProcessedExternallyColumnToDeliveryPaymentItem extends UpgradeScript {
    private static final String SET_DPI_COLUMN_TO_FALSE =
            "update DeliveryPaymentItem set isProcessedExternally = 0 where isProcessedExternally is null";

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "DeliveryPaymentItem")) {
            return;
        }

        if (!DBUtil.columnExists(getConnection(), "DeliveryPaymentItem", "isProcessedExternally")) {
            DBUtil.createNullableColumn(getConnection(), "DeliveryPaymentItem", "isProcessedExternally", "tinyint");
        }

        // The update targets only nulls, so existing 1 values survive a rerun; it runs before the
        // alter so that every row already holds 0 or 1 at that point.
        new QueryBuilder(SET_DPI_COLUMN_TO_FALSE).execute(getConnection());
        DBUtil.alterColumnIfExists(getConnection(), "DeliveryPaymentItem", "isProcessedExternally", "tinyint", true);
    }
}
