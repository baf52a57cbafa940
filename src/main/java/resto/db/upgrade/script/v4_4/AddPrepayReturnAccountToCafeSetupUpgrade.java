/*
 * Sets the cafe setup's prepay return account to the cash assets account of its chart of accounts.
 * It loads the CafeSetup singleton, follows its chartOfAccounts property to the entity stored
 * under cashAssets, and writes that entity's id into prepayReturnAccount.
 */
package resto.db.upgrade.script.v4_4;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Добавление счета возврата предоплаты в настройки заведения
 */
public class AddPrepayReturnAccountToCafeSetupUpgrade extends UpgradeScript {

    private static final String CAFE_SETUP_CLASS_NAME = "CafeSetup";
    private static final String PREPAY_RETURN_ACCOUNT_TAG_NAME = "prepayReturnAccount";
    private static final String CHART_OF_ACCOUNTS_TAG_NAME = "chartOfAccounts";
    private static final String CASH_ASSETS_TAG_NAME = "cashAssets";

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();
        final XMLEntity setup = dao.loadSingleton(CAFE_SETUP_CLASS_NAME);
        final XMLValue pCofA = setup.getProperty(CHART_OF_ACCOUNTS_TAG_NAME);
        final XMLEntity cashAssets = dao.getXMLEntityProperty(pCofA, CASH_ASSETS_TAG_NAME);
        // The property is created when needed and then given the cash assets id.
        setup.tryCreateProperty(PREPAY_RETURN_ACCOUNT_TAG_NAME).setGuidValue(cashAssets.getId());
        // Nothing is stored until this update of the setup entity.
        dao.update(setup);
    }

}
