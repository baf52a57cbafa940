/*
 * Reads CafeSetup.inputRequisitesType and sets printVatInvoice to true only for the two
 * organization-details modes. Any other value, or no value, leaves printVatInvoice unchanged,
 * including any false already stored.
 */
package resto.db.upgrade.script.v6_4;

import org.apache.log4j.Logger;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Апгрейд, устанавливает свойство "печатать счёт-фактуру" (CafeSetup.printVatInvoice)
 * в true, если способ ввода реквизитов предполагает реквизиты организации.
 */
public class SetPrintVatInvoiceUpgrade extends UpgradeScript {

    public static final Logger LOG = Logger.getLogger(SetPrintVatInvoiceUpgrade.class);

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();

        // tryLoadSingleton returns null when there is no CafeSetup, and the script then logs this
        // and stops without writing anything.
        final XMLEntity cafeSetup = dao.tryLoadSingleton("CafeSetup");
        if (cafeSetup == null) {
            LOG.info("CafeSetup not found, nothing to do");
            return;
        }

        final XMLValue inputRequisitesTypeProperty = cafeSetup.tryGetProperty("inputRequisitesType");
        if (inputRequisitesTypeProperty != null) {
            final String inputRequisitesType = inputRequisitesTypeProperty.getStringValue();
            // The entity is updated only when the flag is actually set, so other requisites modes
            // cause no write.
            if (inputRequisitesType != null
                    && ("FILL_ON_ORGANIZATION_DETAILS".equals(inputRequisitesType)
                        || "FILL_ON_ORGANIZATION_AND_GUEST_DETAILS".equals(inputRequisitesType))) {
                // getOrCreateProperty covers setups that have no printVatInvoice property yet.
                cafeSetup.getOrCreateProperty("printVatInvoice").setBooleanValue(true);
                dao.update(cafeSetup);
            }
        }
    }

}
