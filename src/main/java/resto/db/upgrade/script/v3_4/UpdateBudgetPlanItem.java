/*
 * Adds a precision numeric planValue column to BudgetPlanItem and sets it to NULL wherever it
 * holds 0. It also sets valueType to 2 for items whose counterAccount is a BudgetPlanItemAccount
 * entity with itemType GROUP. The script is skipped when the table is missing. getId returns the
 * fixed id "UpdateBudgetPlanValue", which differs from the class name.
 */
package resto.db.upgrade.script.v3_4;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

/**
 * В таблице BudgetPlanItem добавляется поле planValue числового типа с точностью
 */
public class UpdateBudgetPlanItem extends UpgradeScript {

    @NotNull
    @Override
    public String getId()
    {
        return "UpdateBudgetPlanValue";
    }

    /**
     * The format arguments expand to: update BudgetPlanItem set planValue = null where planValue =
     * 0.
     */
    @Language("SQL")
    public static final String SET_PLAN_VALUE_NULL_FOR_ZERO = String.format("update %s set %s = null where %s = 0", "BudgetPlanItem", "planValue", "planValue");

    //для статей, счета которых имеют тип GROUP, устанавливаем valueType = 2
    @Language("SQL")
    public static final String SET_DEFAULT_VALUE_TYPE_FOR_GROUP =
            "  declare @Type varchar(10)                                               \n" +
            "  set @Type = 'GROUP'                                                     \n" +
            "  update BudgetPlanItem set valueType = 2 where counterAccount in         \n" +
            "  (                                                                       \n" +
            "  select id from entity where type = 'BudgetPlanItemAccount' and          \n" +
            "  cast(xml as xml).exist('/r/itemType[. = sql:variable(\"@Type\")]') = 1  \n" +
            "  )                                                                       \n";

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "BudgetPlanItem")) return;

        final String numericType = DBUtil.getNumericTypeWithPrecision(getConnection());
        // The column is created before both updates because the first update reads and writes
        // planValue.
        DBUtil.createColumn(getConnection(), "BudgetPlanItem", "planValue", numericType, true);
        new QueryBuilder(SET_PLAN_VALUE_NULL_FOR_ZERO).execute(getConnection());
        // The GROUP query passes @Type into XQuery through sql:variable. exist() yields 1 when the
        // entity's /r/itemType node equals it, so only those account ids feed the in list.
        new QueryBuilder(SET_DEFAULT_VALUE_TYPE_FOR_GROUP).execute(getConnection());
    }
}
