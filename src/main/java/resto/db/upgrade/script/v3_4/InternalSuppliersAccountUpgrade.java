package resto.db.upgrade.script.v3_4;

import java.util.Collections;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoDbSetupResources;

/**
 * Скрипт создает счет "Расчеты с поставщиками по внутренним накладным" и записывает его в соответствующую настройку
 * операционных счетов
 */
public class InternalSuppliersAccountUpgrade extends UpgradeScript {

    // имя настройки счета внутренних накладных в операционных счетах
    public static final String INTERNAL_SUPPLIERS_ACCOUNT = "internalSuppliersAccount";

    @Override
    public void runUpgradeScript() throws Exception {
        // Генерируем ID счета (он вычисляется на основе ID главного плана счетов и имени настройки)
        final XMLEntityDao xmlDao = getXmlDao();
        // The id is derived from the name, so repeated runs on any database find the same account
        // instead of creating a new one.
        final Guid accountId = Guid.named(Guid.named("mainChart").toString() + INTERNAL_SUPPLIERS_ACCOUNT);

        // Удостоверяемся, что счета еще не существует
        XMLEntity account = xmlDao.tryLoad(accountId);
        // An existing account is kept unchanged; only the setting in CafeSetup is rewritten to
        // point at it.
        if (account == null) {
            // создаем счет
            account = XMLEntity.newEntity("Account", accountId);
            account.createProperty("type").setStringValue("ACCOUNTS_PAYABLE");
            account.createProperty("parent").setGuidValue(null);
            // The code is fixed at 2.08, and the name comes from localization, so it depends on
            // the language of the server.
            account.createProperty("code").setStringValue("2.08");
            final String accountName = LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_Account_internalSuppliersAccount);
            account.createProperty("name").setStringValue(accountName);
            account.createProperty("description").setStringValue(null);
            account.createProperty("systemAccount").setBooleanValue(false);
            account.createProperty("customTransactionsAllowed").setBooleanValue(true);
            account.createProperty("startBalanceDate").setDateValue(null);
            account.createProperty("startBalanceSum").setBigDecimalValue(null);
            account.createProperty("startBalanceTransactionId").setGuidValue(null);
            account.createProperty("responsibleUsers").setCollectionValue(Collections.<XMLValue>emptyList());
            account.createProperty("responsibleRoles").setCollectionValue(Collections.<XMLValue>emptyList());

            xmlDao.save(account);
        }

        // Находим настройку CafeSetup
        final XMLEntity cafeSetup = xmlDao.loadSingleton("CafeSetup");
        // Находим операционные счета и в них настройку счета внутренних накладных
        final XMLValue chartOfAccounts = cafeSetup.getProperty("chartOfAccounts");
        XMLValue internalSuppliersAccount = chartOfAccounts.tryGetProperty(INTERNAL_SUPPLIERS_ACCOUNT);
        // проверяем, существует ли эта настройка, если нет - создаем
        if (internalSuppliersAccount == null) {
            internalSuppliersAccount = chartOfAccounts.createProperty(INTERNAL_SUPPLIERS_ACCOUNT);
        }
        // записываем в настройку ID счета и обновляем CafeSetup
        internalSuppliersAccount.setGuidValue(account.getId());
        xmlDao.update(cafeSetup);
    }
}
