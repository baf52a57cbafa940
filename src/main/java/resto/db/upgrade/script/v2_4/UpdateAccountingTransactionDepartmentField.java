/*
 * Sets department on AccountingTransaction rows that have none to the current RMS department id
 * and logs how many rows changed. A missing table is logged as a warning and ends the script. A
 * null department id skips the update.
 */
package resto.db.upgrade.script.v2_4;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.utils.log4j.RestoLogger;

/**
 * Проставляем id текущего департамента РМС в транзакциях аккаунтинга, где департамент не задан.
 */
public class UpdateAccountingTransactionDepartmentField extends UpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    private static final String UPDATE_DEP = "update AccountingTransaction\n" +
            "  set department = ?\n" +
            "  where department is null";

    public UpdateAccountingTransactionDepartmentField() {
        // Passes an explicit id under which this script is identified.
        super("UpdateAccountingTransactionDepartmentField4");
    }

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "AccountingTransaction")) {
            LOG.warn.format("Could not find AccountingTransaction table");
            return;
        }

        Guid id = getCurrentRmsDepartmentId();
        if(id != null) {
            // executeUpdate returns the number of affected rows, and that number is logged below.
            int count = new QueryBuilder(UPDATE_DEP, id).executeUpdate(getConnection());
            LOG.info(String.format("Updated %s items in AccountingTransaction table.", count));
        }
    }
}
