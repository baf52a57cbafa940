/*
 * Adds a GUID column revenueCreditAccount to IncomingService and fills every null value with the
 * suppliers account from CafeSetup's chartOfAccounts. The steps run in a fixed order: check the
 * table, resolve the account, create the column, fill it, then alter the column.
 */
package resto.db.upgrade.script.v5_4;

import java.util.Objects;

import org.intellij.lang.annotations.Language;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Добавляет в IncomingService колонку revenueCreditAccount и заполняет её счётом поставщиков.
 */
public class AddRevenueCreditAccountUpgrade extends UpgradeScript {

    @Language("SQL")
    private static final String SQL =
            "UPDATE IncomingService              \n" +
                    "   SET revenueCreditAccount = ?     \n" +
                    " WHERE revenueCreditAccount IS NULL \n";

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "IncomingService")) {
            return;
        }

        final XMLEntityDao dao = getXmlDao();

        final XMLEntity cafeSetup = dao.loadSingleton("CafeSetup");
        final XMLValue chartOfAccounts = cafeSetup.getProperty("chartOfAccounts");
        final XMLValue suppliersAccount = chartOfAccounts.tryGetProperty("suppliersAccount");

        // A missing suppliersAccount throws NullPointerException with this message before any
        // schema change is made.
        Objects.requireNonNull(suppliersAccount, "Account 2.05 not found");
        Guid suppliersAccountId = suppliersAccount.getGuidValue();

        final String guidType = DBUtil.getGuidTypeName(getConnection());

        DBUtil.createColumnIfNotExists(getConnection(), "IncomingService",
                "revenueCreditAccount", guidType);

        // Only rows that are still null get the account id, so existing values are kept and a
        // rerun does no harm.
        new QueryBuilder(SQL, suppliersAccountId)
                .executeUpdate(getConnection());

        // The alter runs after the fill, so every existing row already holds the account id when
        // the column definition changes.
        DBUtil.alterColumnIfExists(getConnection(), "IncomingService",
                "revenueCreditAccount", guidType, true);
    }
}
