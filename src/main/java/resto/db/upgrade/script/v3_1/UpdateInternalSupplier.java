/*
 * Walks every Store that has a representativeSupplier. It stamps that supplier entity's
 * supplierType as SUPPLIER and copies in the accountingReasonCode of the store's npeParent entity
 * when that code is non-empty. All touched suppliers are collected and written in a single
 * updateAll after the loop. On replicating RMS servers the User class is then queued for forced
 * replication.
 */
package resto.db.upgrade.script.v3_1;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class UpdateInternalSupplier extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();
        final List<XMLEntity> stores = dao.loadAll("Store");
        final List<XMLEntity> updatedUsers = Lists.newArrayList();

        for (final XMLEntity store : stores) {
            // Stores without a representativeSupplier contribute nothing to the batch.
            final XMLEntity representativeSupplier = dao.tryGetXMLEntityProperty(store, "representativeSupplier");
            if (representativeSupplier == null) {
                continue;
            }

            // getOrCreateProperty overwrites any supplierType that was already set, so every
            // representative supplier ends up as SUPPLIER.
            representativeSupplier.getOrCreateProperty("supplierType").setStringValue("SUPPLIER");

            final XMLValue parentId = store.tryGetProperty("npeParent");
            // The code stays null if npeParent is absent, the parent entity cannot be loaded, or
            // the parent has no accountingReasonCode.
            String accountingReasonCode = null;
            if (parentId != null) {
                final XMLEntity parentEntity = getXmlDao().tryLoad(parentId.getGuidValue());
                if (parentEntity != null) {
                    final XMLValue accountingReasonCodeProperty = parentEntity.tryGetProperty("accountingReasonCode");
                    if (accountingReasonCodeProperty != null) {
                        accountingReasonCode = accountingReasonCodeProperty.getStringValue();
                    }
                }
            }
            // A null or empty code leaves any accountingReasonCode already on the supplier
            // untouched, rather than blanking it.
            if (!Strings.isNullOrEmpty(accountingReasonCode)) {
                representativeSupplier.getOrCreateProperty("accountingReasonCode").setStringValue(accountingReasonCode);
            }

            // Suppliers are only collected here; nothing is persisted until the updateAll after
            // the loop.
            updatedUsers.add(representativeSupplier);
        }

        getXmlDao().updateAll(updatedUsers);

        if (isReplicatingRMS()) {
            addForcedReplicationClass("User");
        }
    }
}
