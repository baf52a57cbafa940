/*
 * Upgrade step that makes four default account codes unique, but only when the accounts still
 * match the factory default exactly. runUpgradeScript loads all not-deleted accounts and passes
 * them to verifyAccountsNotChanged, which compares their resource id and code pairs with a fixed
 * list. Any difference skips the step with a warning. When they match, the prepay, revenue
 * incoming, internal suppliers and other income accounts named in the CafeSetup chart of accounts
 * get new codes and are saved together.
 */
package resto.db.upgrade.script.v6_3;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.Pair;

public class ChangeAccountCodesToNonRepeatingUpgrade extends UpgradeScript {

    private static final Logger LOG = LogManager.getLogger(ChangeAccountCodesToNonRepeatingUpgrade.class);

    @Override
    public void runUpgradeScript() throws Exception {

        // A replicating RMS skips the whole step and leaves account codes as they are.
        if (isReplicatingRMS()) {
            return;
        }

        final XMLEntityDao dao = getXmlDao();

        List<XMLEntity> accounts = dao.loadAllNotDeleted(Collections.singletonList("Account"));

        if (!verifyAccountsNotChanged(accounts)) {
            LOG.warn("Accounts were changed. Account codes update will be skipped.");
            return;
        }

        final XMLValue chartOfAccounts = dao.loadSingleton("CafeSetup").getProperty("chartOfAccounts");

        final XMLEntity prepayAccount = dao.getXMLEntityProperty(chartOfAccounts, "prepayAccount");
        final XMLEntity revenueIncoming = dao.getXMLEntityProperty(chartOfAccounts, "revenueIncoming");
        final XMLEntity internalSuppliersAccount = dao.getXMLEntityProperty(chartOfAccounts, "internalSuppliersAccount");
        final XMLEntity otherIncome = dao.getXMLEntityProperty(chartOfAccounts, "otherIncome");

        // In the default list, prepay shared 2.02, revenue incoming shared 2.06 and other income
        // shared 4.04 with another account. Internal suppliers moves from 2.08 to 2.10 so that
        // prepay can take 2.08 without a new clash.
        prepayAccount.getProperty("code").setStringValue("2.08");
        revenueIncoming.getProperty("code").setStringValue("2.09");
        internalSuppliersAccount.getProperty("code").setStringValue("2.10");
        otherIncome.getProperty("code").setStringValue("4.05");

        // All four accounts are written in one updateAll call, after every code has been set.
        dao.updateAll(Arrays.asList(prepayAccount, revenueIncoming, internalSuppliersAccount, otherIncome));
    }

    /**
     * Returns true only when the accounts form exactly the default set of name resource id and
     * code pairs. A renamed, recoded, added or removed account makes it false.
     */
    private boolean verifyAccountsNotChanged(List<XMLEntity> accountsEntities) {

        Set<Pair<String, String>> accountsProperties = new HashSet<>(Arrays.asList(
                new Pair<>("DbSetup_Account_cashAssets", "1.01"),
                new Pair<>("DbSetup_Account_bankAssets", "1.03"),
                new Pair<>("DbSetup_Account_cashInTheWay", "1.04"),
                new Pair<>("DbSetup_Account_cashCollectingToBank", "1.05"),
                new Pair<>("DbSetup_Account_nonCash", "1.06"),
                new Pair<>("DbSetup_Account_creditAccount", "1.07"),
                new Pair<>("DbSetup_Account_moneyGivenOnAccount", "1.08"),
                new Pair<>("DbSetup_Account_cashTakenOnAccount", "1.09"),
                new Pair<>("DbSetup_Account_toolsAndEquipment", "1.10"),
                new Pair<>("DbSetup_Account_intangibleAssets", "1.11"),
                new Pair<>("DbSetup_Account_cashRegistersAccount", "1.12"),
                new Pair<>("MainCashAccount", "1.13"),
                new Pair<>("DbSetup_Account_receivedCredits", "2.01"),
                new Pair<>("DbSetup_Account_prepayAccount", "2.02"),
                new Pair<>("DbSetup_Account_employeeCurrentLiabilities", "2.02"),
                new Pair<>("DbSetup_Account_employeeDeposits", "2.03"),
                new Pair<>("DbSetup_Account_clientDeposits", "2.04"),
                new Pair<>("DbSetup_Account_suppliersAccount", "2.05"),
                new Pair<>("DbSetup_Account_suppliersAdvancePaymentAccount", "2.06"),
                new Pair<>("DbSetup_Account_revenueIncoming", "2.06"),
                new Pair<>("DbSetup_Account_ndsAccount", "2.07"),
                new Pair<>("DbSetup_Account_internalSuppliersAccount", "2.08"),
                new Pair<>("DbSetup_Account_openingBalance", "3.01"),
                new Pair<>("DbSetup_Account_capitalInFlow", "3.02"),
                new Pair<>("DbSetup_Account_capitalOutFlow", "3.03"),
                new Pair<>("DbSetup_Account_revenuesAccount", "4.01"),
                new Pair<>("DbSetup_Account_discountsAccount", "4.02"),
                new Pair<>("DbSetup_Account_revenuesWithoutDiscountsAccount", "4.03"),
                new Pair<>("DbSetup_Account_salesNdsAccount", "4.04"),
                new Pair<>("DbSetup_Account_otherIncome", "4.04"),
                new Pair<>("DbSetup_Account_costOfGoodsSold", "5.01"),
                new Pair<>("DbSetup_Account_inexpensiveGoods", "5.02"),
                new Pair<>("DbSetup_Account_costCalculationCorrection", "5.06"),
                new Pair<>("DbSetup_account_removeDishWithWriteoff", "5.07"),
                new Pair<>("DbSetup_Account_inventoryShortage", "5.09"),
                new Pair<>("DbSetup_Account_inventorySurplus", "5.10"),
                new Pair<>("DbSetup_Account_salaryExpense", "6.01"),
                new Pair<>("DbSetup_Account_artistsExpense", "6.02"),
                new Pair<>("DbSetup_Account_representativeExpense", "6.03"),
                new Pair<>("DbSetup_Account_amortizationExpense", "6.04"),
                new Pair<>("DbSetup_Account_otherExpense", "6.05"),
                new Pair<>("DbSetup_Account_employeesFreeFood", "6.06")
        ));

        // The expected set has 42 distinct pairs, so any other number of accounts fails here. Two
        // accounts with the same pair also fail later, because they collapse into one element of
        // the set built below.
        if (accountsEntities.size() != accountsProperties.size())
            return false;

        Set<Pair<String, String>> accountsEntitiesProperties = new HashSet<>();

        for (XMLEntity entity : accountsEntities) {
            // A missing name resource id or code is recorded as null in the pair rather than
            // throwing. Every expected pair has both values set.
            XMLValue maybeResourceId = entity.tryGetProperty("name/currentResourceId");
            String resourceIdString = maybeResourceId != null ? maybeResourceId.getStringValue() : null;

            XMLValue maybeCode = entity.tryGetProperty("code");
            String codeString = maybeCode != null ? maybeCode.getStringValue() : null;

            accountsEntitiesProperties.add(new Pair<>(resourceIdString, codeString));
        }

        return accountsProperties.equals(accountsEntitiesProperties);
    }
}
