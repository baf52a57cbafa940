/*
 * Reads two account ids from the chart of accounts in the CafeSetup singleton and uses them in two
 * SQL updates that must run in order. Automatic documents are moved first. Their DISC transactions
 * then copy the account from the already updated documents. The second query matches documents by
 * the new account, so running it first would miss every moved document. After the data changes,
 * the column definition is altered and three aggregate tables are dropped when present.
 */
package resto.db.upgrade.script.v6_0;

import java.util.Objects;

import org.intellij.lang.annotations.Language;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLValue;

public class UpdateRevenueCreditAccountForAutomaticIncomingServiceUpgrade extends UpgradeScript {

    /**
     * Placeholders bind in order to the new account, the isAutomatic flag and the old account. For
     * example, an automatic document holding the old account ends up holding the new one.
     */
    @Language("SQL")
    private static final String UPDATE_REVENUE_CREDIT_ACCOUNT_SQL = ""
            + "UPDATE IncomingService                             \n"
            + "   SET revenueCreditAccount = ?                    \n"
            + " WHERE isAutomatic = ? AND revenueCreditAccount = ?  ";

    /**
     * Joins each transaction to its document through documentId and copies the document's current
     * account. The new-account filter covers the documents just moved and also any automatic
     * document that already held that account.
     */
    @Language("SQL")
    private static final String UPDATE_AT_REVENUE_CREDIT_ACCOUNT_SQL = ""
            + "UPDATE AccountingTransaction                     \n"
            + "   SET from_account = incs.revenueCreditAccount  \n"
            + "  FROM IncomingService incs                      \n"
            + " WHERE documentId = incs.id                      \n"
            + "   AND \"type\" = 'DISC'                         \n"
            + "   AND incs.isAutomatic = ?                      \n"
            + "   AND incs.revenueCreditAccount = ?             \n";

    @Override
    public void runUpgradeScript() throws Exception {
        // для автоматических IncomingService заменяем в поле revenueCreditAccount счёт 4.02 на счёт 2.06,
        // переносим его в проводки типа DISC и удаляем таблицы агрегатов

        if (!DBUtil.tableExists(getConnection(), "IncomingService")) return;

        XMLValue chartOfAccounts = getXmlDao().loadSingleton("CafeSetup").getProperty("chartOfAccounts");

        XMLValue revenueIncoming = chartOfAccounts.tryGetProperty("revenueIncoming"); // счёт 2.06
        XMLValue revenuesWithoutDiscountsAccount = chartOfAccounts.tryGetProperty("revenuesWithoutDiscountsAccount"); // счёт 4.02

        // If either account property is missing, the script stops here with a NullPointerException
        // carrying the message, before any column is created or row changed.
        Objects.requireNonNull(revenueIncoming, "Account 2.06 not found");
        Objects.requireNonNull(revenuesWithoutDiscountsAccount, "Account 4.02 not found");

        Guid revenueIncomingId = revenueIncoming.getGuidValue();
        Guid revenuesWithoutDiscountsAccountId = revenuesWithoutDiscountsAccount.getGuidValue();

        String guidType = DBUtil.getGuidTypeName(getConnection());
        // The column is created with the database's own GUID type name when absent, so the updates
        // below always have a column to write.
        DBUtil.createColumnIfNotExists(getConnection(), "IncomingService", "revenueCreditAccount", guidType);
        new QueryBuilder(UPDATE_REVENUE_CREDIT_ACCOUNT_SQL, revenueIncomingId, true, revenuesWithoutDiscountsAccountId)
                .executeUpdate(getConnection());
        new QueryBuilder(UPDATE_AT_REVENUE_CREDIT_ACCOUNT_SQL, true, revenueIncomingId)
                .executeUpdate(getConnection());
        DBUtil.alterColumnIfExists(getConnection(), "IncomingService", "revenueCreditAccount", guidType, true);
        // Each drop is guarded by tableExists, so a database lacking any of these tables still
        // finishes the script.
        if (DBUtil.tableExists(getConnection(), "ATransactionSum")) DBUtil.dropTable(getConnection(), "ATransactionSum");
        if (DBUtil.tableExists(getConnection(), "ATransactionBalance")) DBUtil.dropTable(getConnection(), "ATransactionBalance");
        if (DBUtil.tableExists(getConnection(), "ATransactionSumSession")) DBUtil.dropTable(getConnection(), "ATransactionSumSession");

    }

}
