/*
 * Makes sure a supplier advance-payment account exists and points the CafeSetup chart of accounts
 * at it. The account is saved only when nothing with its fixed id is found, so reruns do not
 * duplicate it. The CafeSetup reference is written and updated on every run.
 */
package resto.db.upgrade.script.v2_3;

import com.google.common.annotations.VisibleForTesting;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoDbSetupResources;

public class AddAdvancePaymentAccount extends UpgradeScript {

    public static final Guid ID_MAIN_CHART = Guid.parseUUID("'mainChart'");
    /**
     * The id is the formatted main-chart id followed by suppliersAdvancePaymentAccount. It relies
     * on ID_MAIN_CHART, which static field order initializes first.
     */
    public static final Guid ID_ADVANCE_PAYMENT_ACCOUNT = Guid.parseUUID("'" + ID_MAIN_CHART.format() + "suppliersAdvancePaymentAccount'");

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();

        if (dao.tryLoad(ID_ADVANCE_PAYMENT_ACCOUNT) == null) {
            final XMLEntity account = createAccount();
            dao.save(account);
        }

        final XMLEntity cafeSetup = dao.loadSingleton("CafeSetup");
        final XMLValue chartOfAccountsProp = cafeSetup.getProperty("chartOfAccounts");
        // The property is referenced by the same fixed id whether the account was just saved or
        // already existed.
        chartOfAccountsProp.createProperty("suppliersAdvancePaymentAccount").setReferenceValue(ID_ADVANCE_PAYMENT_ACCOUNT, "Account");
        dao.update(cafeSetup);
    }

    @VisibleForTesting
    @NotNull
    static XMLEntity createAccount() {
        final XMLEntity account = XMLEntity.newEntity("Account", ID_ADVANCE_PAYMENT_ACCOUNT);
        account.createProperty("name").setStringValue(LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_Account_suppliersAdvancePaymentAccount));
        account.createProperty("code").setStringValue("2.06");
        account.createProperty("type").setStringValue("ACCOUNTS_PAYABLE");
        account.createProperty("description").setStringValue("");
        return account;
    }

}
