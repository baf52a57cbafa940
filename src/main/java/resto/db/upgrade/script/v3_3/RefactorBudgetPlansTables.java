/*
 * Moves budget plan items from pointing at accounts directly to pointing at BudgetPlanItemAccount
 * entities. It first reshapes the columns of BudgetPlan and BudgetPlanItem and fills in missing
 * conceptions. Then each income or expense account gets a budget item entity, and plan rows are
 * repointed from the account id to that item; rows of deleted accounts are removed. Finally it
 * creates group items for profit-and-loss nodes and three monthly items; the SQL updates run only
 * if both tables existed at the start.
 */
package resto.db.upgrade.script.v3_3;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoReportResources;

public class RefactorBudgetPlansTables extends UpgradeScript {

    /**
     * Account type values whose accounts receive an ACCOUNT budget item; accounts of any other
     * type get none.
     */
    private final Set<String> incomeExpensesTypes = Sets.newHashSet("EXPENSES", "OTHER_EXPENSES", "INCOME",
            "OTHER_INCOME", "COST_OF_GOODS_SOLD");

    /**
     * Profit-and-loss report nodes that each receive a GROUP budget item, keyed by the node's
     * resource id.
     */
    private final LocalizedMessages[] treeNodesToBeBudgeted = new LocalizedMessages[]{
            RestoReportResources.ProfitAndLossReport_net_income,
            RestoReportResources.ProfitAndLossReport_ordinary_profit,
            RestoReportResources.ProfitAndLossReport_gross_profit,
            RestoReportResources.ProfitAndLossReport_income,
            RestoReportResources.ProfitAndLossReport_cost_of_goods_sold,
            RestoReportResources.ProfitAndLossReport_expenses,
            RestoReportResources.ProfitAndLossReport_other_income,
            RestoReportResources.ProfitAndLossReport_other_expenses};

    private static final String UPDATE_BUDGET_PLAN_ITEMS =
            "UPDATE BudgetPlanItem\n" +
                    "SET counterAccount = ? WHERE counterAccount = ?";

    private static final String UPDATE_BUDGET_PLAN_ITEMS_CONCEPTIONS =
            "UPDATE BudgetPlanItem\n" +
                    "SET conception = ? WHERE conception IS NULL";

    private static final String DELETE_OBSOLETE_ITEMS =
            "DELETE FROM BudgetPlanItem WHERE counterAccount = ?";

    @NotNull
    @Override
    public String getId() {
        return "RefactorBudgetPlansTables2";
    }

    @Override
    public void runUpgradeScript() throws Exception {
        // Checked before refactorTablesStructure runs, so every later SQL update depends on
        // whether the tables were present when the script started.
        boolean existTables = DBUtil.tableExists(getConnection(), "BudgetPlan") && DBUtil.tableExists(getConnection(), "BudgetPlanItem");

        refactorTablesStructure();

        Guid noConceptionGuid = Guid.named("NO_CONCEPTION");
        if(existTables) {
            // Items with no conception are set to the NO_CONCEPTION id.
            new QueryBuilder(UPDATE_BUDGET_PLAN_ITEMS_CONCEPTIONS, noConceptionGuid.toString())
                    .execute(getConnection());
        }

        XMLEntityDao dao = getXmlDao();

        List<XMLEntity> accounts = dao.loadAll("Account");

        for (XMLEntity account : accounts) {
            Guid accountGuid = account.getId();

            // если тип счета прибыль или убыток,
            // то создаем соответствующий BudgetPlanItemAccount
            if (incomeExpensesTypes.contains(account.getProperty("type").getStringValue())) {
                // Plan rows whose counterAccount equals this account's id are rewritten to the id
                // of the new budget item.
                Guid budgetAccountId = createAccountBudgetItem(dao, accountGuid);

                if(existTables) {
                    new QueryBuilder(UPDATE_BUDGET_PLAN_ITEMS, budgetAccountId.toString(),
                            accountGuid.toString()).execute(getConnection());
                }
            }

            // tryGetProperty can return null; an account with no deleted property counts as not
            // deleted.
            XMLValue deletedValue = account.tryGetProperty("deleted");
            if(existTables && deletedValue != null && deletedValue.getBooleanValue()) {
                new QueryBuilder(DELETE_OBSOLETE_ITEMS, accountGuid.toString())
                        .execute(getConnection());
            }
        }

        for (LocalizedMessages nodeNamed : treeNodesToBeBudgeted) {
            createGroupBudgetItem(dao, nodeNamed);
        }

        // Each monthly item uses its type string both as itemType and as the input to Guid.named
        // for its id.
        createMonthlyBudgetItem("MONTHLY_CHEQUES_NUM");
        createMonthlyBudgetItem("MONTHLY_AVERAGE_CHEQUE");
        createMonthlyBudgetItem("MONTHLY_INCOME");
    }

    private void refactorTablesStructure() {
        String dateTimeType = DBUtil.getDateTimeTypeName(getConnection());
        // startDate is filled from the old year column when that column exists, otherwise from the
        // database's current-date function. The fill has to come before year is dropped, because
        // it reads that column.
        DBUtil.fillColumn(getConnection(), "BudgetPlan", "startDate", dateTimeType, false,
                DBUtil.columnExists(getConnection(), "BudgetPlan", "year")
                ? DBUtil.getDateTimeFromYearClause(getConnection(), "year")
                : DBUtil.getGetDateFunction(getConnection()));

        DBUtil.dropColumnIfExists(getConnection(), "BudgetPlan", "year");

        // periodInBudget takes the month of dateFrom when that column exists, otherwise 1, before
        // dateFrom is dropped; valueType is filled with 0.
        DBUtil.fillColumn(getConnection(), "BudgetPlanItem", "periodInBudget", "int",
                false, DBUtil.columnExists(getConnection(), "BudgetPlanItem", "dateFrom")
                        ? DBUtil.getMonthFromDateTimeClause(getConnection(), "dateFrom")
                        : "1");

        DBUtil.dropColumnIfExists(getConnection(), "BudgetPlanItem", "dateFrom");

        DBUtil.fillColumn(getConnection(), "BudgetPlanItem", "valueType", "int",
                false, "0");
    }

    /**
     * Builds an ACCOUNT item named after the account; its id is parsed from the quoted account id
     * with a budgetItem suffix, the same way createGroupBudgetItem derives ids for nodes.
     */
    private Guid createAccountBudgetItem(XMLEntityDao dao, Guid accountGuid) {
        XMLEntity account = dao.load(accountGuid);

        Guid budgetAccountId = Guid.parseUUID("'" + accountGuid + "budgetItem'");
        XMLEntity budgetAccount = XMLEntity.newEntity("BudgetPlanItemAccount", budgetAccountId);
        budgetAccount.createProperty("account").setGuidValue(accountGuid);
        budgetAccount.createProperty("syntheticId").makeNull();
        budgetAccount.createProperty("name").setStringValue(account.getProperty("name").getStringValue());
        budgetAccount.createProperty("useInBudget").setBooleanValue(true);
        budgetAccount.createProperty("itemType").setStringValue("ACCOUNT");
        // saveOrUpdate is used so that an entity already stored under this id is updated rather
        // than added a second time.
        dao.saveOrUpdate(budgetAccount);

        return budgetAccountId;
    }

    /**
     * A GROUP item has no account; its syntheticId holds the node's resource-derived id and its
     * name is the localized message text.
     */
    private void createGroupBudgetItem(XMLEntityDao dao, LocalizedMessages nodeNamed) {
        Guid nodeId = Guid.named(nodeNamed.getResId());
        Guid budgetAccountId = Guid.parseUUID("'" + nodeId + "budgetItem'");

        XMLEntity budgetAccount = XMLEntity.newEntity("BudgetPlanItemAccount", budgetAccountId);
        budgetAccount.createProperty("account").makeNull();
        budgetAccount.createProperty("syntheticId").setGuidValue(nodeId);
        budgetAccount.createProperty("name").setStringValue(LocalizationUtil.getMessage(nodeNamed));
        budgetAccount.createProperty("useInBudget").setBooleanValue(true);
        budgetAccount.createProperty("itemType").setStringValue("GROUP");
        dao.saveOrUpdate(budgetAccount);
    }

    /**
     * Account, syntheticId and name are all null, so only the itemType and the named id tell these
     * items apart.
     */
    private void createMonthlyBudgetItem(String itemType) {
        XMLEntityDao dao = getXmlDao();
        Guid budgetAccountId = Guid.named(itemType);

        XMLEntity budgetAccount = XMLEntity.newEntity("BudgetPlanItemAccount", budgetAccountId);

        budgetAccount.createProperty("account").makeNull();
        budgetAccount.createProperty("syntheticId").makeNull();
        budgetAccount.createProperty("name").makeNull();
        budgetAccount.createProperty("useInBudget").setBooleanValue(true);
        budgetAccount.createProperty("itemType").setStringValue(itemType);
        dao.saveOrUpdate(budgetAccount);
    }
}
