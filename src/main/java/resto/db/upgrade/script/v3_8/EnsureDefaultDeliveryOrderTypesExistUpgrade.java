/*
 * Makes sure live default OrderType entities exist for the DELIVERY_BY_COURIER and DELIVERY_PICKUP
 * service types. All order types are loaded once, and the best candidate is picked for each
 * service type. With no candidate, a new default type is saved under Guid.named of the
 * ORDERSERVICETYPE_NAME_ resource key, with a localized name. A deleted or non-default candidate
 * is restored and flagged as the default.
 */
package resto.db.upgrade.script.v3_8;

import java.util.List;

import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.localization.LocalizationUtil;

public class EnsureDefaultDeliveryOrderTypesExistUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        // The list is loaded once and not refreshed, so an entity saved for the courier type is
        // absent from the list when the pickup type is resolved.
        List<XMLEntity> orderTypes = dao.loadAll("OrderType");

        ensureDefaultOrderTypeExists(dao, orderTypes, "DELIVERY_BY_COURIER");
        ensureDefaultOrderTypeExists(dao, orderTypes, "DELIVERY_PICKUP");
    }

    private static void ensureDefaultOrderTypeExists(XMLEntityDao dao, List<XMLEntity> orderTypes, String serviceTypeName) {

        XMLEntity orderType = getBestOrderTypeForServiceType(orderTypes, serviceTypeName);
        if (orderType == null) {
            final String resId = "ORDERSERVICETYPE_NAME_" + serviceTypeName;
            Guid guid = Guid.named(resId);
            orderType = XMLEntity.newEntity("OrderType", guid);
            XMLValue nameValue = orderType.createProperty("name");
            nameValue.setStringValue(LocalizationUtil.getMessage(resId));
            XMLValue orderServiceTypeValue = orderType.createProperty("orderServiceType");
            orderServiceTypeValue.setStringValue(serviceTypeName);
            XMLValue defaultForServiceType = orderType.createProperty("defaultForServiceType");
            defaultForServiceType.setBooleanValue(true);
            dao.save(orderType);
        } else if (orderType.isDeleted() || !orderType.getProperty("defaultForServiceType").getBooleanValue()) {
            orderType.getProperty("defaultForServiceType").setBooleanValue(true);
            orderType.setDeleted(false);
            dao.update(orderType);
        }
    }

    /**
     * Only types that have both orderServiceType and defaultForServiceType are considered. A live
     * default matching serviceTypeName is returned at once. Otherwise the system-id type wins if
     * live, then the last matching type in list order if live, then each of those two even if
     * deleted; with none of these the result is null. Example: with [live non-default X, deleted
     * Y], both for courier and no system type, Y is the last match and is deleted, so Y is
     * returned and restored while X stays as it is.
     */
    @Nullable
    private static XMLEntity getBestOrderTypeForServiceType(List<XMLEntity> orderTypes, String serviceTypeName) {
        final String resId = "ORDERSERVICETYPE_NAME_" + serviceTypeName;
        Guid systemOrderTypeId = Guid.named(resId);

        XMLEntity systemOrderType = null;
        XMLEntity orderTypeByServiceType = null;

        for (XMLEntity orderType : orderTypes) {
            if (orderType.hasProperty("orderServiceType") && orderType.hasProperty("defaultForServiceType")) {
                if (!orderType.isDeleted() && serviceTypeName.equals(orderType.getProperty("orderServiceType").getStringValue())) {
                    if (orderType.getProperty("defaultForServiceType").getBooleanValue()) {
                        return orderType;
                    }
                }

                // The system type is recorded by id alone, even when its orderServiceType differs
                // from serviceTypeName.
                if (orderType.getId().equals(systemOrderTypeId)) {
                    systemOrderType = orderType;
                }

                if (serviceTypeName.equals(orderType.getProperty("orderServiceType").getStringValue())) {
                    orderTypeByServiceType = orderType;
                }
            }
        }

        if (systemOrderType != null && !systemOrderType.isDeleted()) {
            return systemOrderType;
        } else if (orderTypeByServiceType != null && !orderTypeByServiceType.isDeleted()) {
            return orderTypeByServiceType;
        }


        if (systemOrderType != null) {
            return systemOrderType;
        } else if (orderTypeByServiceType != null) {
            return orderTypeByServiceType;
        }

        return null;
    }
}
