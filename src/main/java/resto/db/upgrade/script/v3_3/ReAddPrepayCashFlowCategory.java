/*
 * Recreates the prepay cash flow category when no entity is found under the id derived from its
 * resource id. The entity is built through CashCategoryHelper with the argument "8"; an existing
 * one is left as it is.
 */
package resto.db.upgrade.script.v3_3;

import com.google.common.annotations.VisibleForTesting;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.helpers.CashCategoryHelper;
import resto.localization.generated.RestoServerResources;

public class ReAddPrepayCashFlowCategory extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (getXmlDao().tryLoad(Guid.named(RestoServerResources.CashFlowCategory_Prepay.getResId())) == null) {
            getXmlDao().saveOrUpdate(createCashFlowCategoryPrepay());
        }
    }

    /**
     * Public so that tests can compare their expectations with the entity this upgrade would save.
     */
    @VisibleForTesting
    public static XMLEntity createCashFlowCategoryPrepay() {
        return CashCategoryHelper.createCashFlowCategory("8", RestoServerResources.CashFlowCategory_Prepay);
    }
}
