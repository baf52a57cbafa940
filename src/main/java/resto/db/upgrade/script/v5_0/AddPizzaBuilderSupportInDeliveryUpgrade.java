/*
 * Adds pizza-builder columns only when both DeliveryOrderItem and DeliveryModifiers exist.
 * DeliveryOrderItem gets boolean splitted (false) and mainPiece (true), plus GUID-typed
 * orderItemsAggregationId, size and itemModifierSchema added through createNullableColumn.
 * DeliveryModifiers gets boolean modifiers_element_common (true) and GUID-typed
 * modifiers_element_size.
 */
package resto.db.upgrade.script.v5_0;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddPizzaBuilderSupportInDeliveryUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // If either table is missing, the whole script is skipped, because columns go into both.
        if (!DBUtil.tableExists(getConnection(), "DeliveryOrderItem") || !DBUtil.tableExists(getConnection(), "DeliveryModifiers")) {
            return;
        }
        final String booleanTypeName = DBUtil.getBooleanTypeName(getConnection());
        // Boolean literals differ between database types, so the true and false strings are taken
        // from the connection and then used as fill values.
        String falseString = DBUtil.getBooleanValue(getConnection(), false);
        String trueString = DBUtil.getBooleanValue(getConnection(), true);
        // DeliveryOrderItem
        DBUtil.fillColumn(getConnection(), "DeliveryOrderItem", "splitted", booleanTypeName, false, falseString);
        // mainPiece is filled with true, so every existing item counts as a main piece.
        DBUtil.fillColumn(getConnection(), "DeliveryOrderItem", "mainPiece", booleanTypeName, false, trueString);
        String guidTypeName = DBUtil.getGuidTypeName(getConnection());
        DBUtil.createNullableColumn(getConnection(), "DeliveryOrderItem", "orderItemsAggregationId", guidTypeName);
        DBUtil.createNullableColumn(getConnection(), "DeliveryOrderItem", "size", guidTypeName);
        DBUtil.createNullableColumn(getConnection(), "DeliveryOrderItem", "itemModifierSchema", guidTypeName);
        // DeliveryModifiers
        DBUtil.fillColumn(getConnection(), "DeliveryModifiers", "modifiers_element_common", booleanTypeName, false, trueString);
        DBUtil.createNullableColumn(getConnection(), "DeliveryModifiers", "modifiers_element_size", guidTypeName);
    }
}
