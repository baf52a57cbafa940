/*
 * Gives every DiscountCardType entity that lacks a mode property the mode PERCENT and saves it.
 * Types that already have the property, whatever its value, are skipped and not rewritten.
 */
package resto.db.upgrade.script.v4_1;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Выставляет режим скидки в процентах типам дисконтных карт, у которых режим не задан.
 */
public class UpdateDiscountCardModeUpgrade extends UpgradeScript {

    private static final String PERCENT = "PERCENT";

    private static final String DISCOUNT_CARD_MODE_PROPERTY_NAME = "mode";

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao xmlDao = getXmlDao();

        List<XMLEntity> discountCardTypeList = xmlDao.loadAll("DiscountCardType");
        for (XMLEntity discountCardType : discountCardTypeList) {
            XMLValue discountCardModeProperty = discountCardType.tryGetProperty(DISCOUNT_CARD_MODE_PROPERTY_NAME);
            // Whether the property is present, not what it holds, decides the skip, so a second
            // run finds every type already set and updates nothing.
            if (discountCardModeProperty != null) {
                continue;
            }

            // The property is created only on types that lacked it, and each such type is saved
            // with its own update call.
            XMLValue discountCardMode = discountCardType.createProperty(DISCOUNT_CARD_MODE_PROPERTY_NAME);
            discountCardMode.setStringValue(PERCENT);

            xmlDao.update(discountCardType);
        }
    }
}
