/*
 * Sets uploadExternalDataInMainCash on the driver of each cash register whose driver has the
 * concrete class name AlposAf01Driver. Registers with no driver or a null driver are only logged,
 * and registers with other drivers are left untouched. Each matching register is saved separately,
 * right after its driver is changed.
 */
package resto.db.upgrade.script.v6_3;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.utils.log4j.RestoLogger;

/**
 * Заполнение нового поля uploadExternalDataInMainCash кассового драйвера ALPOS.
 */
public class AddAlposDriverUploadExternalDataInMainCashUpgrade extends UpgradeScript {

    public static final RestoLogger LOG = RestoLogger.getLogger(AddAlposDriverUploadExternalDataInMainCashUpgrade.class);

    @Override
    public void runUpgradeScript()  throws Exception{
        for (XMLEntity cashRegister : getXmlDao().loadAll("CashRegister")) {
            XMLValue driver = cashRegister.tryGetProperty("driver");
            if (driver == null || driver.isNull()) {
                LOG.info("Driver not found, nothing to do.");
            }
            else {
                String alposDriverName = driver.getConcreteClassName();
                if ("AlposAf01Driver".equals(alposDriverName)) {
                   // The value true is passed to getOrCreateProperty as an initializer rather than
                   // set on the property it returns.
                   driver.getOrCreateProperty("uploadExternalDataInMainCash", p -> p.setBooleanValue(true));
                   getXmlDao().update(cashRegister);
                }
            }
        }
    }
}
