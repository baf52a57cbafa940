/*
 * For every DiscountCardType whose isIikoCard51Discount property is true, sets isAutomatic to true
 * and saves the entity. On a replicating RMS it only forces replication of DiscountCardType and
 * edits nothing locally.
 */
package resto.db.upgrade.script.v5_3;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Устанавливаем для iikoCard скидок флаг isAutomatic.
 */
@SuppressWarnings("unused")
public class SetIikoCard51DiscountsAsAutomaticDiscountsUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("DiscountCardType");
            return;
        }

        final XMLEntityDao dao = getXmlDao();

        final List<XMLEntity> discounts = dao.loadAll("DiscountCardType");
        for (XMLEntity discount : discounts) {
            final XMLValue isIikoCard51DiscountProperty = discount.tryGetProperty("isIikoCard51Discount");
            // A missing flag property counts as false, so such discounts are left untouched and
            // are not saved.
            if (isIikoCard51DiscountProperty != null && isIikoCard51DiscountProperty.getBooleanValue()) {
                discount.getOrCreateProperty("isAutomatic").setBooleanValue(true);
                dao.update(discount);
            }
        }
    }
}
