/*
 * Marks as deleted every DiscountCard whose priceCategory and type properties both exist and are
 * null, saving each card separately.
 */
package resto.db.upgrade.script.v5_4;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Удаляются пустые скидки.
 * Внимание!!! Удаляются только те скидки, которые не имеют priceCategory и type.
 */
@SuppressWarnings("unused")
public class DeleteInvalidDiscountCardUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();

        final List<XMLEntity> discountCards = dao.loadAll("DiscountCard");

        // Guards against a null result from loadAll. An empty list simply skips the loop.
        if (discountCards == null) {
            log().info("Entities DiscountCard not found, nothing to do.");
            return;
        }
        for (XMLEntity discountCard : discountCards) {
            final XMLValue priceCategoryProperty = discountCard.tryGetProperty("priceCategory");
            final XMLValue discountTypeProperty = discountCard.tryGetProperty("type");
            // A card that lacks either property entirely is kept; only explicit null values on
            // both count. Example: type null and priceCategory missing keeps the card.
            if (discountTypeProperty != null && discountTypeProperty.isNull() &&
                    priceCategoryProperty != null && priceCategoryProperty.isNull()) {
                discountCard.setDeleted(true);
                dao.update(discountCard);
            }
        }
    }
}
