/*
 * Makes sure the chart of accounts in the CafeSetup singleton points to a cash-collecting-to-bank
 * account and a non-cash account. It also renames the account that cash in the way refers to when
 * that account still carries the localized cash-collecting-to-bank name. runUpgradeScript fills
 * empty slots through setAccountIfMissed, which takes its accounts from getOrCreateAccount.
 * Accounts are saved or updated as their own entities. CafeSetup itself is written back only when
 * a slot was filled.
 */
package resto.db.upgrade.script.v2_3;

import com.google.common.base.Objects;

import org.jetbrains.annotations.NonNls;
import org.springframework.util.StringUtils;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoDbSetupResources;

public class SplitCashInWayAtChartOfAccount extends UpgradeScript {
    /**
     * Prefix that getOrCreateAccount joins with an account key to form the id it looks up and
     * creates under.
     */
    private final static Guid MAIN_CHART_ID = Guid.parseUUID("'mainChart'");

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntity cafeSetup = getXmlDao().loadSingleton("CafeSetup");
        XMLValue chartOfAccounts = cafeSetup.getProperty("chartOfAccounts");

        // getOrCreateAccount runs before the slot is checked, so the account is loaded or created
        // and saved even when the slot is already filled. The non-short-circuit |= below makes
        // sure the second slot is still processed after the first returns true.
        boolean changed = setAccountIfMissed(chartOfAccounts, "cashCollectingToBank",
                getOrCreateAccount("cashCollectingToBank", "CASH", "1.05"));
        changed |= setAccountIfMissed(chartOfAccounts, "nonCash",
                getOrCreateAccount("nonCash", "CASH", "1.06"));

        // The rename is skipped when the chart has no cashInTheWay entry, when that entry holds no
        // id, or when the id loads no entity.
        XMLValue cashInTheWay = chartOfAccounts.tryGetProperty("cashInTheWay");
        if (cashInTheWay != null) {
            Guid accountId = cashInTheWay.getGuidValue();
            XMLEntity cashInTheWayAccount = accountId != null ? getXmlDao().tryLoad(accountId) : null;
            if (cashInTheWayAccount != null) {
                XMLValue nameProperty = cashInTheWayAccount.getOrCreateProperty("name");
                String oldName = LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_Account_cashCollectingToBank);
                String newName = LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_Account_cashInTheWay);
                // Objects.equal accepts a null current name. Only an account still labelled with
                // the cash-collecting-to-bank text is renamed, and any other name is kept.
                if (Objects.equal(nameProperty.getStringValue(), oldName)) {
                    nameProperty.setStringValue(newName);
                    getXmlDao().update(cashInTheWayAccount);
                }
            }
        }

        // The renamed account was already updated on its own, so this write covers only the slot
        // references set above.
        if (changed) {
            getXmlDao().update(cafeSetup);
        }
    }

    /**
     * Points the slot at account and returns true only when the slot is null or holds blank text.
     * A filled slot is left unchanged and returns false. On true, the caller must persist the
     * entity that owns chartOfAccounts.
     */
    public static boolean setAccountIfMissed(XMLValue chartOfAccounts, @NonNls String propertyName,
                                             XMLEntity account) {
        XMLValue property = chartOfAccounts.getOrCreateProperty(propertyName);
        if (!property.isNull() && StringUtils.hasText(property.getStringValue())) {
            return false;
        }
        property.setReferenceValue(account);
        return true;
    }

    public XMLEntity getOrCreateAccount(@NonNls String accountId, @NonNls String type, @NonNls String code) {
        // The id is named from the string concatenation of MAIN_CHART_ID and the key, so a later
        // call with the same key looks up the same id.
        Guid id = Guid.named(MAIN_CHART_ID + accountId);
        assert id != null;
        XMLEntity existing = getXmlDao().tryLoad(id);
        // An existing account is returned as stored, even if its type or code differ from the
        // arguments.
        if (existing != null) {
            return existing;
        }
        XMLEntity newAccount = XMLEntity.newEntity("Account", id);
        newAccount.createProperty("type").setStringValue(type);
        newAccount.createProperty("code").setStringValue(code);
        // The name comes from the message key "DbSetup_Account_" plus the key, for example
        // "DbSetup_Account_nonCash" for the non-cash account.
        newAccount.createProperty("name").setStringValue(LocalizationUtil.getMessage("DbSetup_Account_" + accountId));
        newAccount.createProperty("description").setStringValue("");
        getXmlDao().save(newAccount);
        return newAccount;
    }
}
