/*
 * On a chain or standalone RMS, switches canBuyFromCashdesk off and clears invoiceSupplier on
 * SERVICE products, except the two predefined rounding products. Only products where something
 * changed are saved. On a replicating RMS it separately marks products, related catalog classes,
 * users, stores and departments for forced replication.
 */
package resto.db.upgrade.script.v7_6;

import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class SetServiceCanBuyFromCashdeskUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {

        if (isChainOrStandaloneRMS()) {
            for (XMLEntity xmlProduct : getXmlDao().iterateAll("Product")) {
                // Обновляем только услуги
                if (!"SERVICE".equals(xmlProduct.getProperty("type").getText())) {
                    continue;
                }
                // Округление вниз и округление счетов по средней цене не обновляем
                if (xmlProduct.getId().equals(PredefinedGuids.PRODUCT_ROUNDING_DOWN_GUID.getId())) {
                    continue;
                }
                if (xmlProduct.getId().equals(PredefinedGuids.PRODUCT_ROUNDING_PRICE_PER_UNIT_GUID.getId())) {
                    continue;
                }

                // changed gathers both edits, so each product is written at most once.
                boolean changed = false;

                XMLValue canBuyFromCashdesk = xmlProduct.tryGetProperty("canBuyFromCashdesk");
                // Only a stored true is flipped; a missing, null or false value leaves this flag
                // untouched.
                if (canBuyFromCashdesk != null && !canBuyFromCashdesk.isNull() && canBuyFromCashdesk.getBooleanValue()) {
                    canBuyFromCashdesk.setBooleanValue(false);
                    changed = true;
                }

                XMLValue invoiceSupplier = xmlProduct.tryGetProperty("invoiceSupplier");
                // Any non-null supplier is cleared, whatever it refers to.
                if (invoiceSupplier != null && !invoiceSupplier.isNull()) {
                    invoiceSupplier.makeNull();
                    changed = true;
                }

                if (changed) {
                    getXmlDao().update(xmlProduct);
                }
            }
        }

        // This block does not depend on the chain or standalone check above, so it runs on any
        // replicating RMS even if no product was rewritten.
        if (isReplicatingRMS()) {
            addForcedReplicationClass("Product");
            addForcedReplicationClass("ProductGroup");
            addForcedReplicationClass("AllergenGroup");
            addForcedReplicationClass("MeasureUnit");
            addForcedReplicationClass("CookingPlaceType");
            addForcedReplicationClass("CookingType");

            addForcedReplicationUserDependencies();

            addForcedReplicationClass("User");
            addForcedReplicationClass("Store");
            addForcedReplicationClass("Department");
            addForcedReplicationClass("SourceNature");
        }
    }
}
