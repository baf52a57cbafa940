/*
 * Gives each lucky-ticket, discount-card and flyer discount type a shortName equal to its name
 * when shortName is missing or blank. Types with a blank name are logged and skipped. Types that
 * already have a short name are not saved again.
 */
package resto.db.upgrade.script.v1_4;

import java.util.List;

import org.springframework.util.StringUtils;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class DiscountTypesShortNameUpgrade extends UpgradeScript {
    private static final String SHORT_NAME = "shortName";
    private static final String NAME = "name";

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        List<XMLEntity> discountTypes = dao.loadAll("LuckyTicketDiscountType", "DiscountCardType", "FlyerDiscountType");
        if (discountTypes == null || discountTypes.isEmpty()) {
            return;
        }

        for (XMLEntity discountType : discountTypes) {
            final XMLValue name = discountType.tryGetProperty(NAME);
            if (name == null || !StringUtils.hasText(name.getText())) {
                log().warn.format("Name is not defined for discount type with id %s", discountType.getId());
                continue;
            }
            final String nameStr = name.getText();

            final XMLValue shortName = discountType.tryGetProperty(SHORT_NAME);
            // A missing property is created and a blank one is overwritten. Only these two
            // branches reach the update.
            if (shortName == null) {
                discountType.createProperty(SHORT_NAME).setText(nameStr);
            }
            else if (!StringUtils.hasText(shortName.getText())) {
                shortName.setText(nameStr);
            }
            else {
                continue;
            }
            dao.update(discountType);
        }
    }
}
