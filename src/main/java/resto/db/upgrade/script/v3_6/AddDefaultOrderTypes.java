/*
 * On a chain or standalone RMS, creates three OrderType entities (common, courier delivery and
 * pickup) unless an entity with the same named GUID already exists. Courier delivery is the only
 * one marked as default for its service type.
 */
package resto.db.upgrade.script.v3_6;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.localization.LocalizationUtil;

public class AddDefaultOrderTypes extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (isChainOrStandaloneRMS()) {
            createOrderTypeIfNotExist("COMMON", false);

            createOrderTypeIfNotExist("DELIVERY_BY_COURIER", true);
            createOrderTypeIfNotExist("DELIVERY_PICKUP", false);
        }
    }

    private void createOrderTypeIfNotExist(String enumName, boolean isDefault) {
        // One resource id serves as both the GUID seed and the localization key. For example,
        // "DELIVERY_PICKUP" becomes "ORDERSERVICETYPE_NAME_DELIVERY_PICKUP". Because the GUID is
        // derived from the name, a rerun finds the existing entity and creates no duplicate.
        String resId = "ORDERSERVICETYPE_NAME_" + enumName;
        Guid guid = Guid.named(resId);
        if (getXmlDao().tryLoad(guid) == null) {
            XMLEntity orderType = XMLEntity.newEntity("OrderType", guid);
            orderType.createProperty("name")
                    .setStringValue(LocalizationUtil.getMessage(resId));
            orderType.createProperty("orderServiceType").setStringValue(enumName);
            orderType.createProperty("defaultForServiceType").setBooleanValue(isDefault);
            getXmlDao().save(orderType);
        }
    }
}
