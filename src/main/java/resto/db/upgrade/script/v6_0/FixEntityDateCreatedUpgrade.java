/*
 * Gives every XML entity with an absent or null created property the minimum date, then assigns a
 * local id to one predefined product group and two predefined products. The first pass writes back
 * only the entities it changed. Each later step loads its predefined entity by class and id and
 * updates it only when it is found.
 */
package resto.db.upgrade.script.v6_0;

import resto.db.PredefinedGuids;
import resto.db.upgrade.LocalIdHelper;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.utils.DateUtils;

public class FixEntityDateCreatedUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // Выставляем минимально возможное значение там где нет значения
        // так же проставляем Plazius локальный Id
        for (XMLEntity e : getXmlDao().iterateAll()) {
            XMLValue p = e.tryGetProperty("created");
            if (p == null || p.isNull()) {
                e.getOrCreateProperty("created").setDateValue(DateUtils.MIN_DATE);
                getXmlDao().update(e);
            }
        }

        XMLEntity e = getXmlDao().tryLoad("ProductGroup", PredefinedGuids.PRODUCT_GROUP_PLAZIUS.getId());
        if (e != null) {
            // The next id is requested per class name, so this group uses the ProductGroup
            // sequence while the two steps below both use Product.
            e.getOrCreateProperty("localId", x -> x.setIntValue(LocalIdHelper.getNextLocalId(getXmlDao(), "ProductGroup")));
            getXmlDao().update(e);
        }


        e = getXmlDao().tryLoad("Product", PredefinedGuids.PRODUCT_PLAZIUS_ACTIVATION.getId());
        if (e != null) {
            e.getOrCreateProperty("localId", x -> x.setIntValue(LocalIdHelper.getNextLocalId(getXmlDao(), "Product")));
            getXmlDao().update(e);
        }

        e = getXmlDao().tryLoad("Product", PredefinedGuids.PRODUCT_PLAZIUS_REPLENISH.getId());
        if (e != null) {
            e.getOrCreateProperty("localId", x -> x.setIntValue(LocalIdHelper.getNextLocalId(getXmlDao(), "Product")));
            getXmlDao().update(e);
        }
    }
}
