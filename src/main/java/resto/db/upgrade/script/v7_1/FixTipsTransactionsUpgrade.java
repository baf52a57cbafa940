/*
 * Rewrites tips transactions whose source account is the revenue-incoming account, then empties
 * three aggregate tables. The account id is resolved first and passed to the update as the filter
 * parameter. The truncations follow the update, so the aggregate tables hold nothing derived from
 * the old account layout.
 */
package resto.db.upgrade.script.v7_1;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.updaters.ColumnsUpdater;

/**
 * Корректирует проводки чаевых (TIPS), у которых счет-источник — REVENUE_INCOMING (Поступления от выручки),
 * и очищает таблицы суммовых аналитик к пересчёту.
 */
@AcceleratedUpgrade(table="AccountingTransaction", dateColumn="date", columnsUpdater = true)
public class FixTipsTransactionsUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        // The id is read through the CafeSetup singleton via chartOfAccounts and then
        // revenueIncoming, and is bound to the WHERE placeholder below.
        Guid revenueIncomingId = getXmlDao().loadSingleton("CafeSetup").getProperty("chartOfAccounts")
                     .getProperty("revenueIncoming").getGuidValue();
        // Меняем счета местами, контрагента переносим в from_counteragent, а to_counteragent обнуляем
        new ColumnsUpdater(this).updateTable("AccountingTransaction")
            .column("from_account").fillWith("to_account")
            .column("to_account").fillWith("from_account")
            .column("from_counteragent").fillWith("to_counteragent")
            .column("to_counteragent").fillWith("NULL")
            .where("type = 'TIPS' AND from_account = ?", revenueIncomingId).run();

        // These tables hold totals over transactions the update just changed; the IfExists form
        // lets the script proceed where a table is absent.
        DBUtil.truncateTableIfExists(getConnection(), "ATransactionSum");
        DBUtil.truncateTableIfExists(getConnection(), "ATransactionBalance");
        DBUtil.truncateTableIfExists(getConnection(), "ATransactionSumSession");
    }

    @Override
    public @NotNull
    String getId() {
        // A fixed string distinct from the class name, so renaming the class leaves this id
        // unchanged.
        return "FixTipsTransactionsUpgrade2";
    }
}
