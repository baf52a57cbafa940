/*
 * Points the cash payment type at the Gain cash flow category by setting its cashFlowCategory
 * reference and updating it; if that payment type is absent, nothing changes.
 */
package resto.db.upgrade.script.v2_3;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;

public class SetGainCashFlowCategoryForCashPaymentType extends UpgradeScript
{
    private static final Guid ID_CASH_PAYMENT_TYPE = Guid.parseUUID("'cashPaymentType'");
    /**
     * Only the id of the Gain category is used for the reference; the category itself is never
     * loaded or checked.
     */
    private static final Guid ID_GAIN_CASH_FLOW_CATEGORY = Guid.named("CashFlowCategory_Gain");
    @Override
    public void runUpgradeScript() throws Exception
    {
        //получаем из бд сущность CashPaymentType
        XMLEntity cashPaymentType = getXmlDao().tryLoad("CashPaymentType", ID_CASH_PAYMENT_TYPE);
        if (cashPaymentType != null)
        {
            //устанавливаем категорию по-умолчанию "Выручка" и сохраняем
            cashPaymentType.createProperty("cashFlowCategory").setReferenceValue(ID_GAIN_CASH_FLOW_CATEGORY, "CashFlowCategory");
            // update writes the change back to the existing entity rather than saving it as a new
            // one.
            getXmlDao().update(cashPaymentType);
        }
    }

}
