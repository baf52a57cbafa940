/*
 * Drops the AccountingTransactionSumm, AccountingTransactionUnion and AccountingTransactionRollup
 * tables, each one only if DBUtil reports that it exists.
 */
package resto.db.upgrade.script.v5_3;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Удаляет таблицы AccountingTransactionSumm, AccountingTransactionUnion и AccountingTransactionRollup, если они есть.
 */
public class DropAccountingTransactionSummUpgrade extends UpgradeScript
{

    @Override
    public void runUpgradeScript() throws Exception
    {
        // дропаем старые таблицы
        if (DBUtil.tableExists(getConnection(), "AccountingTransactionSumm"))
            DBUtil.dropTable(getConnection(), "AccountingTransactionSumm");

        // Each drop has its own existence check, so the script succeeds whichever of the three
        // tables are present, including none of them.
        if (DBUtil.tableExists(getConnection(), "AccountingTransactionUnion"))
            DBUtil.dropTable(getConnection(), "AccountingTransactionUnion");

        if (DBUtil.tableExists(getConnection(), "AccountingTransactionRollup"))
            DBUtil.dropTable(getConnection(), "AccountingTransactionRollup");
    }

    /**
     * Returns the fixed id string "DropAccountingTransactionSummUpgrade2" in place of the result
     * of the inherited getId.
     */
    @Override
    @NotNull
    public String getId()
    {
        return "DropAccountingTransactionSummUpgrade2";
    }
}
