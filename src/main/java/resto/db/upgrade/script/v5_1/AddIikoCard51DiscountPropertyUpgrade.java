/*
 * Loads the predefined iikoCard5 discount card type by its fixed id and sets isIikoCard51Discount
 * to true, creating the property when it is absent. If no entity with that id is stored, nothing
 * changes.
 */
package resto.db.upgrade.script.v5_1;

import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class AddIikoCard51DiscountPropertyUpgrade extends UpgradeScript {

    private static final Guid IIKO_CARD5_SYSTEM_DISCOUNT_ID = PredefinedGuids.DISCOUNT_CARD_TYPE_IIKO_CARD5.getId();

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        XMLEntity entity = dao.tryLoad(IIKO_CARD5_SYSTEM_DISCOUNT_ID);
        if (entity == null) return;
        entity.getOrCreateProperty("isIikoCard51Discount").setBooleanValue(true);
        dao.update(entity);
    }

}
