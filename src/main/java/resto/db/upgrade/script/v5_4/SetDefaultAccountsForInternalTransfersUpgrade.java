/*
 * Copies the revenues and cost-of-goods-sold accounts of the CafeSetup chart of accounts into its
 * defaultInvoiceRevenueAccount and defaultInvoiceAccountTo properties as guid references, then
 * saves CafeSetup.
 */
package resto.db.upgrade.script.v5_4;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.log4j.RestoLogger;

public class SetDefaultAccountsForInternalTransfersUpgrade extends UpgradeScript {
  public static final RestoLogger LOG = RestoLogger.getLogger(SetDefaultAccountsForInternalTransfersUpgrade.class);

  @Override
  public void runUpgradeScript() throws Exception {
    XMLEntityDao dao = getXmlDao();
    XMLEntity cafeSetup = dao.tryLoadSingleton("CafeSetup");
    // Without the CafeSetup singleton there is nothing to copy.
    if (cafeSetup == null) {
      LOG.info("CafeSetup not found, nothing to do");
      return;
    }
    XMLValue chartOfAccount = cafeSetup.getProperty("chartOfAccounts");
    // Both accounts are read through the chartOfAccounts reference, and their ids are then stored.
    XMLValue revenueAccount = dao.getXMLEntityProperty(chartOfAccount, "revenuesAccount");
    XMLValue accountTo = dao.getXMLEntityProperty(chartOfAccount, "costOfGoodsSold");
    cafeSetup.tryCreateProperty("defaultInvoiceRevenueAccount").setGuidValue(revenueAccount.getId());
    cafeSetup.tryCreateProperty("defaultInvoiceAccountTo").setGuidValue(accountTo.getId());

    // Nothing is persisted until this update.
    dao.update(cafeSetup);
  }
}
