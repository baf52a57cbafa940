/*
 * Moves cash order transactions that a predefined user recorded with the cash payment type into
 * the predefined gain cash-flow category, using one SQL update. The script skips chain databases,
 * databases with no TrnSaleReplicationState rows, and databases lacking either predefined record.
 * It logs the reason in each of the last three cases.
 */
package resto.db.upgrade.script.v6_0;

import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntityDao;
import resto.utils.log4j.RestoLogger;

/**
 * Обновление привязывает внесенную из iikoMini сумму к приходной статье.
 * Дата начала отсчета для исправления - 09.05.2018
 */
public class SetEvotorTransactionCashFlowCategoryUpgrade extends UpgradeScript {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void runUpgradeScript() throws Exception {
        // На цепях не выполняем
        if (isChain()) {
            return;
        }

        XMLEntityDao xmlDao = getXmlDao();
        // CHECK: If TrnSaleReplicationState empty then NO DATA FOUND
        if (xmlDao.loadAll("TrnSaleReplicationState").isEmpty()) {
            LOG.debug("No data found for iikoMini(Evotor) sale data upgrade.");
            return;
        }

        Guid gainCashFlowCategoryId = PredefinedGuids.CASHFLOW_CATEGORY_GAIN_GUID.getId();
        Guid miniUserId = PredefinedGuids.USER_IIKOMINI.getId();
        Guid cashPaymentType = PredefinedGuids.PAYMENT_TYPE_CASH.getId();

        // Both predefined records are checked before any write, so the update runs only when the
        // payment type and category it references exist.
        if (xmlDao.tryLoad("CashPaymentType", cashPaymentType) == null) {
            LOG.warn.format("Predefined CashPaymentType[%s] not found. Not applying fix for Evotor CashOrderTransactions", cashPaymentType);
            return;
        }

        if (xmlDao.tryLoad("CashFlowCategory", gainCashFlowCategoryId) == null) {
            LOG.warn.format("Predefined CashFlowCategory_GAIN[%s]  not found. Not applying fix for Evotor CashOrderTransactions", gainCashFlowCategoryId);
            return;
        }

        // Each updated row also receives the revision from getRevisionForModifications.
        final int revision = getRevisionForModifications();
        // Only CshOT rows dated after the fixed cutoff that match both the payment type and the
        // cashier change. The four placeholders bind in order to category, revision, payment type
        // and cashier.
        QueryBuilder query = new QueryBuilder(""
                + "UPDATE AccountingTransaction   \n"
                + "         SET cashFlowCategory = ?,   \n"
                + "             revision = ?            \n"
                + "       WHERE \"date\" > '2018-05-09'  \n"
                + "         AND dtype = 'CshOT'         \n"
                + "         AND paymentType = ?         \n"
                + "         AND cashier = ?             \n"
                , gainCashFlowCategoryId, revision, cashPaymentType, miniUserId);

        executeUpdate(query);
    }
}
