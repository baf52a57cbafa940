/*
 * Ensures that an Account with code 5.07 and type COST_OF_GOODS_SOLD exists under an id built from
 * a fixed name. It then points the removeDishWithWriteoff entry of the CafeSetup chart of accounts
 * at that account and saves CafeSetup.
 */
package resto.db.upgrade.script.v5_3;

import java.util.Collections;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoDbSetupResources;

/**
 * Создаёт счёт removeDishWithWriteoff (код 5.07), если его ещё нет,
 * и связывает его с планом счетов в CafeSetup.
 */
public class RemoveDishWithWriteoffAccountUpgrade extends UpgradeScript
{
    /** Ключ свойства chartOfAccounts, ссылающегося на этот счёт. */
    public static final String INTERNAL_REMOVE_WITH_WRITEOFF = "removeDishWithWriteoff";

    @Override
    public void runUpgradeScript() throws Exception
    {
        final XMLEntityDao xmlDao = getXmlDao();

        // The id comes from Guid.named with the fixed text "account_removeDishWithWriteoff", and
        // the tryLoad below uses it to decide whether to create the account.
        final Guid accountId = Guid.named("account_" + INTERNAL_REMOVE_WITH_WRITEOFF);

        // Проверим, существует ли уже счет:
        XMLEntity account = xmlDao.tryLoad(accountId);

        // An account that already exists is reused as is, and none of its fields are rewritten.
        if (account == null)
        {
            // Такой счет еще не существует, создаем его
            account = XMLEntity.newEntity("Account", accountId);

            account.createProperty("type").setStringValue("COST_OF_GOODS_SOLD");
            account.createProperty("parent").setGuidValue(null);
            account.createProperty("code").setStringValue("5.07");
            // The localized name is stored together with its resource id, which is passed as the
            // third argument.
            account.createOrUpdateLocalizableProperty(
                    "name",
                    LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_account_removeDishWithWriteoff),
                    RestoDbSetupResources.DbSetup_account_removeDishWithWriteoff.getResId());
            account.createProperty("description").setStringValue(null);
            account.createProperty("systemAccount").setBooleanValue(false);
            account.createProperty("customTransactionsAllowed").setBooleanValue(true);
            account.createProperty("startBalanceDate").setDateValue(null);
            account.createProperty("startBalanceSum").setBigDecimalValue(null);
            account.createProperty("startBalanceTransactionId").setGuidValue(null);
            account.createProperty("responsibleUsers").setCollectionValue(Collections.emptyList());
            account.createProperty("responsibleRoles").setCollectionValue(Collections.emptyList());

            xmlDao.save(account);
        }

        // Свяжем с текущей ChartOfAccounts:
        final XMLEntity cafeSetup = xmlDao.loadSingleton("CafeSetup");

        final XMLValue chartOfAccounts = cafeSetup.getProperty("chartOfAccounts");

        // The chart entry is created only when it is absent, but the assignment below runs every
        // time. Any account id already stored under removeDishWithWriteoff is therefore replaced
        // with this account's id.
        XMLValue removeWithWriteoffAccount = chartOfAccounts.tryGetProperty(INTERNAL_REMOVE_WITH_WRITEOFF);

        if (removeWithWriteoffAccount == null)
            removeWithWriteoffAccount = chartOfAccounts.createProperty(INTERNAL_REMOVE_WITH_WRITEOFF);

        removeWithWriteoffAccount.setGuidValue(account.getId());

        // Only CafeSetup is updated here; the account was saved separately above, and only when it
        // was new.
        xmlDao.update(cafeSetup);
    }
}
