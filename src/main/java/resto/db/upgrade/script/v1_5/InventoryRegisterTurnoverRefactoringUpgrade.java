package resto.db.upgrade.script.v1_5;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

/**
 * Убедимся, что во всех документах IncomingInventory поле registerTurnover будет инициализировано значением false
 */
public class InventoryRegisterTurnoverRefactoringUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        // Boolean type name and false literal differ between databases, so both come from the
        // connection.
        String booleanType = DBUtil.getBooleanTypeName(getConnection());
        String booleanFalse = DBUtil.getBooleanValue(getConnection(), false);
        DBUtil.fillColumn(getConnection(), "IncomingInventory", "registerTurnover", booleanType, true, booleanFalse);

        // по умолчанию установим для каждой строки инвентаризации фактическое количество равным вычисленному
        String numericType = DBUtil.getNumericTypeWithPrecision(getConnection());
        // This variant fills the column by running the given update, copying amount into
        // currentActualAmount for every row.
        DBUtil.fillColumn(getConnection(), "IncomingInventoryItem", "currentActualAmount", numericType, true,
                new QueryBuilder("UPDATE IncomingInventoryItem SET currentActualAmount = amount"));
    }
}
