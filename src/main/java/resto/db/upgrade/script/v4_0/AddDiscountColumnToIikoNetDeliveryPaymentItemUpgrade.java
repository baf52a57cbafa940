package resto.db.upgrade.script.v4_0;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

/**
 * Добавляет колонку discount в таблицу DeliveryPaymentItem.
 * Для всех записей в таблице с типом INDPI проставляет discount = 0.
 */
public class AddDiscountColumnToIikoNetDeliveryPaymentItemUpgrade extends UpgradeScript {

    private static final String SET_DISCOUNT_TO_ZERO_FOR_IIKONET_PAYMENTS =
        "UPDATE DeliveryPaymentItem SET discount = 0 WHERE dtype = 'INDPI'";

    @Override
    public void runUpgradeScript() throws Exception {

        // the table may be missing in some databases
        if (!DBUtil.tableExists(getConnection(), "DeliveryPaymentItem"))
            return;

        // The numeric type is taken from DBUtil, so precision matches this database's other
        // numeric columns.
        String numericType = DBUtil.getNumericTypeWithPrecision(getConnection());

        // Zeroing runs only when the column is new, so reruns keep existing discounts; only INDPI
        // rows get 0, the rest stay NULL.
        if (!DBUtil.columnExists(getConnection(), "DeliveryPaymentItem", "discount")) {
            DBUtil.createNullableColumn(getConnection(), "DeliveryPaymentItem", "discount", numericType);

            new QueryBuilder(SET_DISCOUNT_TO_ZERO_FOR_IIKONET_PAYMENTS).execute(getConnection());
        }
    }

}
