/*
 * Adds an inputRequisitesType value to the CafeSetup singleton and derives it from the
 * organizationDetailsEditMode and vatInvoiceMemoChequeMode flags. The script returns early, with a
 * log line, when CafeSetup is missing or already has the field, so a rerun changes nothing.
 */
package resto.db.upgrade.script.v5_3;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class CafeSetupAddInputRequisitesTypeUpgrade extends UpgradeScript
{
    @Override
    public void runUpgradeScript() throws Exception
    {
        final XMLEntity cafeSetup = getXmlDao().tryLoadSingleton("CafeSetup");
        if (cafeSetup == null)
        {
            log().info("Entity CafeSetup not found, nothing to do");
            return;
        }

        XMLValue inputRequisitesTypeProperty = cafeSetup.tryGetProperty("inputRequisitesType");
        if (inputRequisitesTypeProperty != null)
        {
            log().info("Field with name inputRequisitesType already is in entity CafeSetup, nothing to do");
            return;
        }

        inputRequisitesTypeProperty = cafeSetup.createProperty("inputRequisitesType");

        final XMLValue vatInvoiceMemoChequeModeProperty = cafeSetup.tryGetProperty("vatInvoiceMemoChequeMode");
        final XMLValue organizationDetailsEditModeProperty = cafeSetup.tryGetProperty("organizationDetailsEditMode");

        // The value is tagged with the class name InputRequisitesType, and setText below stores
        // the chosen constant name.
        inputRequisitesTypeProperty.setConcreteClassName("InputRequisitesType");

        // A missing flag property counts as false.
        final boolean organizationDetailsEditMode = (organizationDetailsEditModeProperty != null &&
                                                     organizationDetailsEditModeProperty.getBooleanValue());
        final boolean vatInvoiceMemoChequeMode = (vatInvoiceMemoChequeModeProperty != null &&
                                                  vatInvoiceMemoChequeModeProperty.getBooleanValue());

        // Both flags true gives FILL_ON_ORGANIZATION_AND_GUEST_DETAILS and organization mode alone
        // gives FILL_ON_ORGANIZATION_DETAILS. Any other case gives NOT_REQUIRED, including
        // vatInvoiceMemoChequeMode true with organization mode false.
        if (organizationDetailsEditMode && vatInvoiceMemoChequeMode)
        {
            inputRequisitesTypeProperty.setText("FILL_ON_ORGANIZATION_AND_GUEST_DETAILS");
        }
        else if (organizationDetailsEditMode)
        {
            inputRequisitesTypeProperty.setText("FILL_ON_ORGANIZATION_DETAILS");
        }
        else
        {
            inputRequisitesTypeProperty.setText("NOT_REQUIRED");
        }

        getXmlDao().update(cafeSetup);
    }
}
