/*
 * Adds an orderType uniqueidentifier column to AbstractDeliveryOrder and fills it with the id of
 * an OrderType XML entity chosen for courier or pickup service. If an isSelfService column exists,
 * rows with 0 get the courier type and rows with 1 get the pickup type. Otherwise every row gets
 * the courier type. getOrderTypeForServiceType resolves each id from the loaded OrderType entities
 * and throws when no candidate exists.
 */
package resto.db.upgrade.script.v3_8;

import java.util.List;

import resto.RestoException;
import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class AddAbstractDeliveryOrderOrderTypeColumn extends UpgradeScript {
    private static final String TABLE = "AbstractDeliveryOrder";
    private static final String COLUMN = "orderType";
    private static final String QUERY_WITHOUT_SELF_SERVICE = "UPDATE AbstractDeliveryOrder SET orderType = '%s'";
    private static final String QUERY_WITH_SELF_SERVICE = "UPDATE AbstractDeliveryOrder SET orderType = '%s' WHERE isSelfService = %d";

    @Override
    public void runUpgradeScript() throws Exception {
        // With no table there is nothing to migrate, so the script returns without touching the
        // schema.
        if (!DBUtil.tableExists(getConnection(), TABLE)) {
            return;  // Таблицы нет
        }

        // The existence check lets a rerun skip creation. The column starts nullable because
        // existing rows have no value until the UPDATEs below.
        if (!DBUtil.columnExists(getConnection(), TABLE, COLUMN)) {
            DBUtil.createNullableColumn(getConnection(), TABLE, COLUMN, "uniqueidentifier");
        }


        // Both ids are resolved before any UPDATE, so a lookup that throws leaves every row
        // unchanged.
        Guid courierOrderTypeId = getOrderTypeForServiceType("DELIVERY_BY_COURIER");
        Guid pickupOrderTypeId = getOrderTypeForServiceType("DELIVERY_PICKUP");

        // Rows whose isSelfService is neither 0 nor 1, NULL included, match neither WHERE clause
        // and keep their current orderType.
        if (DBUtil.columnExists(getConnection(), TABLE, "isSelfService")) {
            DBUtil.execute(getConnection(), String.format(QUERY_WITH_SELF_SERVICE, courierOrderTypeId, 0));
            DBUtil.execute(getConnection(), String.format(QUERY_WITH_SELF_SERVICE, pickupOrderTypeId, 1));
        } else {
            DBUtil.execute(getConnection(), String.format(QUERY_WITHOUT_SELF_SERVICE, courierOrderTypeId));
        }
        // Runs only after the fills, so the column is altered when the matched rows already hold
        // an id.
        DBUtil.alterColumnIfExists(getConnection(), TABLE, COLUMN, "uniqueidentifier", true);
    }

    /**
     * Tries candidates in a fixed priority order. First, a live type whose orderServiceType equals
     * serviceTypeName and whose defaultForServiceType is true. Second, the entity stored under
     * Guid.named("ORDERSERVICETYPE_NAME_" + serviceTypeName), if it is live. Third, the first live
     * type with a matching orderServiceType. Fourth, that named entity even if it is deleted.
     * Otherwise it throws. Example: for DELIVERY_PICKUP, with only a deleted named entity and no
     * live match, the fourth step returns the deleted entity's id.
     */
    private Guid getOrderTypeForServiceType(String serviceTypeName) {
        XMLEntityDao dao = getXmlDao();
        List<XMLEntity> orderTypes = dao.loadAll("OrderType");

        for (XMLEntity orderType : orderTypes) {
            if (orderType.hasProperty("orderServiceType") && orderType.hasProperty("defaultForServiceType")) {
                if (!orderType.isDeleted() && serviceTypeName.equals(orderType.getProperty("orderServiceType").getStringValue()) &&
                        orderType.getProperty("defaultForServiceType").getBooleanValue())
                    return orderType.getId();
            }
        }

        final String resId = "ORDERSERVICETYPE_NAME_" + serviceTypeName;
        Guid systemOrderTypeId = Guid.named(resId);
        XMLEntity systemOrderType = dao.tryLoad(systemOrderTypeId);
        if (systemOrderType != null && !systemOrderType.isDeleted())
            return systemOrderTypeId;
        else {
            // Unlike the first loop, this one ignores defaultForServiceType, so a non-default type
            // is accepted; the first match in loadAll order wins.
            for (XMLEntity orderType : orderTypes) {
                if (orderType.hasProperty("orderServiceType")) {
                    if (!orderType.isDeleted() && serviceTypeName.equals(orderType.getProperty("orderServiceType").getStringValue()))
                        return orderType.getId();
                }
            }
        }

        // Reached only when no live candidate exists; a deleted system type is still preferred
        // over failing.
        if (systemOrderType != null)
            return systemOrderTypeId;

        throw RestoException.format("Default order type for service type %s was not found.", serviceTypeName);
    }

}
