/*
 * Goes through every Product and gives the transfer type ADVANCE to each dish whose item category
 * is the predefined payment category. Each changed product is saved on its own. On a replicating
 * RMS it then forces replication of the product, catalogue, user and store classes, plus user
 * dependencies.
 */
package resto.db.upgrade.script.v6_4;

import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Выставить тип трансфера {@code transferType} всем авансам
 * {@link PredefinedGuids#PRODUCT_ITEM_CATEGORY_PAYMENT} в номенклатуре.
 * 
 *
 */
public class AddProductTransferTypeUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao xmlDao = getXmlDao();

        for (final XMLEntity product : xmlDao.iterateAll("Product")) {

            // Products of any type other than DISH are skipped and stay unchanged.
            if (!"DISH".equals(product.getProperty("type").getStringValue())) {
                continue;
            }

            // A missing category property and an empty category id both lead to the product being
            // skipped.
            XMLValue itemCategory = product.tryGetProperty("itemCategory");
            if (itemCategory == null) {
                continue;
            }

            Guid itemCategoryId = itemCategory.getGuidValue();
            if (itemCategoryId == null) {
                continue;
            }
            if (itemCategoryId.equals(PredefinedGuids.PRODUCT_ITEM_CATEGORY_PAYMENT.getId())) {
                // The value is set on whatever getOrCreateProperty returns, so a transferType that
                // is already present is overwritten as well.
                product.getOrCreateProperty("transferType").setStringValue("ADVANCE");
                xmlDao.update(product);
            }
        }

        // Forced replication runs after the loop and does not depend on whether any product was
        // changed.
        if (isReplicatingRMS()) {
            addForcedReplicationClass("Product");
            addForcedReplicationClass("ProductGroup");
            addForcedReplicationClass("ProductItemCategory");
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
