/*
 * Drops DeliveryModifiers.pricePredefined if it exists. It then fills pricePredefined on
 * DeliveryOrderItem and modifiers_element_pricePredefined on DeliveryModifiers with the database's
 * false value, and runs only when both tables exist.
 */
package resto.db.upgrade.script.v5_0;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

public class AddPricePredefinedInDeliveryItemsUpgrade extends UpgradeScript {

    @Override
    @NotNull
    public String getId() {
        return "AddPricePredefinedInDeliveryItemsUpgrade2";
    }

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "DeliveryOrderItem") || !DBUtil.tableExists(getConnection(), "DeliveryModifiers")) {
            return;
        }
        if (DBUtil.columnExists(getConnection(), "DeliveryModifiers", "pricePredefined")) {
            if (!DBUtil.isPostgreSQL(getConnection())) { // Вне PostgreSQL сначала удаляем default-ограничение колонки
                // The constraint name is fixed here; on PostgreSQL this step is skipped and the
                // column is dropped directly.
                new QueryBuilder("ALTER TABLE DeliveryModifiers DROP CONSTRAINT DF_DeliveryModifiers_pricePredefined").execute(getConnection());
            }
            DBUtil.dropColumn(getConnection(), "DeliveryModifiers", "pricePredefined");
        }
        String booleanTypeName = DBUtil.getBooleanTypeName(getConnection()), falseString = DBUtil.getBooleanValue(getConnection(), false);
        // Existing rows get false, so no item starts out with pricePredefined set after the
        // upgrade.
        DBUtil.fillColumn(getConnection(), "DeliveryOrderItem", "pricePredefined", booleanTypeName, false, falseString);
        DBUtil.fillColumn(getConnection(), "DeliveryModifiers", "modifiers_element_pricePredefined", booleanTypeName, false, falseString);
    }
}
