/*
 * Saves five default cash flow categories with codes 1 to 5. Each one is built by
 * CashCategoryHelper from its code and a localized resource. When the server replicates as an RMS,
 * the script also forces replication of the CashFlowCategory and PayInOutType classes. Each
 * category goes through a plain save, with no check for an existing entity.
 */
package resto.db.upgrade.script.v2_3;

import com.google.common.annotations.VisibleForTesting;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.script.helpers.CashCategoryHelper;
import resto.localization.generated.RestoServerResources;

public class AddDefaultCashFlowCategories extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();
        dao.save(createCashFlowCategoryGain());
        dao.save(createCashFlowCategoryRent());
        dao.save(createCashFlowCategoryInvoices());
        dao.save(createCashFlowCategoryInternalTransfers());
        dao.save(createCashFlowCategorySalary());

        // Both classes are registered together because pay-in/out types reference cash flow
        // categories, as AddMoreDefaultCashFlowCategories shows.
        if (isReplicatingRMS()) {
            addForcedReplicationClass("CashFlowCategory");
            addForcedReplicationClass("PayInOutType");
        }
    }

    /**
     * The factories are static and package-visible so tests can check each category without a DAO.
     * Only the code and the resource differ between them.
     */
    @NotNull
    @VisibleForTesting
    static XMLEntity createCashFlowCategoryGain() {
        return CashCategoryHelper.createCashFlowCategory("1", RestoServerResources.CashFlowCategory_Gain);
    }

    @NotNull
    @VisibleForTesting
    static XMLEntity createCashFlowCategoryRent() {
        return CashCategoryHelper.createCashFlowCategory("2", RestoServerResources.CashFlowCategory_Rent);
    }

    @NotNull
    @VisibleForTesting
    static XMLEntity createCashFlowCategoryInvoices() {
        return CashCategoryHelper.createCashFlowCategory("3", RestoServerResources.CashFlowCategory_Invoices);
    }

    @NotNull
    @VisibleForTesting
    static XMLEntity createCashFlowCategoryInternalTransfers() {
        return CashCategoryHelper.createCashFlowCategory("4", RestoServerResources.CashFlowCategory_InternalTransafers);
    }

    @NotNull
    @VisibleForTesting
    static XMLEntity createCashFlowCategorySalary() {
        return CashCategoryHelper.createCashFlowCategory("5", RestoServerResources.CashFlowCategory_Salary);
    }

}
