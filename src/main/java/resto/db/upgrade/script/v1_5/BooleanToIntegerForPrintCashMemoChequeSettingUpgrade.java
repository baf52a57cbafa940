/*
 * Turns the boolean printCashMemoCheque setting on payment type entities into a copies count. True
 * becomes cashMemoChequeCopiesCount 1, false leaves no count, and the boolean is deleted in both
 * cases. Entities are loaded by CashPaymentType together with the listed related type names.
 */
package resto.db.upgrade.script.v1_5;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class BooleanToIntegerForPrintCashMemoChequeSettingUpgrade extends UpgradeScript {

    private static final String TO_PRINT_PROPERTY_NAME = "printCashMemoCheque";
    private static final String COPIES_COUNT_PROPERTY_NAME = "cashMemoChequeCopiesCount";

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        List<XMLEntity> paymentTypes = dao.loadAll("CashPaymentType",
                new String[]{"ConfigurablePaymentType", "CreditPaymentType", "NonCashPaymentType", "VoucherPaymentType", "WriteoffPaymentType"});
        if (paymentTypes == null || paymentTypes.isEmpty())
            return;

        for (XMLEntity paymentType : paymentTypes) {
            XMLValue toPrintProperty = paymentType.tryGetProperty(TO_PRINT_PROPERTY_NAME);
            // Entities without the boolean are not saved, so on a rerun the ones already converted
            // are skipped.
            if (toPrintProperty != null) {
                if (toPrintProperty.getBooleanValue()) {
                    // A count is created only for true. A false setting simply loses its property.
                    XMLValue copiesCountProperty = paymentType.createProperty(COPIES_COUNT_PROPERTY_NAME);
                    copiesCountProperty.setIntValue(1);
                }
                paymentType.deleteProperty(TO_PRINT_PROPERTY_NAME);
                dao.update(paymentType);
            }
        }
    }
}
