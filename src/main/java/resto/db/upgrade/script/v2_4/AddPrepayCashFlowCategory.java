/*
 * Saves or updates the prepay cash flow category, built by CashCategoryHelper with code "8" and a
 * localized name, but only on a chain or standalone RMS.
 */
package resto.db.upgrade.script.v2_4;

import com.google.common.annotations.VisibleForTesting;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.helpers.CashCategoryHelper;
import resto.localization.generated.RestoServerResources;

/**
 * Добавить поддержку категории для предоплат в ДДС.
 */
public class AddPrepayCashFlowCategory extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (isChainOrStandaloneRMS()) {
            getXmlDao().saveOrUpdate(createCashFlowCategoryPrepay());
        }
    }

    /**
     * Public and static so the category entity can be built without running the script.
     */
    @VisibleForTesting
    public static XMLEntity createCashFlowCategoryPrepay() {
        return CashCategoryHelper.createCashFlowCategory("8", RestoServerResources.CashFlowCategory_Prepay);
    }
}
