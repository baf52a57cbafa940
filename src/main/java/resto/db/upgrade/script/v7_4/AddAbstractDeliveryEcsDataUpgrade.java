/*
 * Adds five ecsData_ columns to AbstractDeliveryOrder and to Delivery, each table handled only if
 * it exists: a service id of the GUID type, then service name, courier name, courier phone and
 * courier comment as text of 255, 255, 50 and 500 characters.
 */
package resto.db.upgrade.script.v7_4;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddAbstractDeliveryEcsDataUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // The column types come from the connection once, before either table check, so both
        // tables get identical definitions for each of the five columns.
        String guidType = DBUtil.getGuidTypeName(getConnection());
        String char50Type = DBUtil.getCharTypeName(getConnection(), 50);
        String char255Type = DBUtil.getCharTypeName(getConnection(), 255);
        String char500Type = DBUtil.getCharTypeName(getConnection(), 500);

        if (DBUtil.tableExists(getConnection(), "AbstractDeliveryOrder")) {
            DBUtil.createOrAlterColumn(getConnection(), "AbstractDeliveryOrder", "ecsData_serviceId", guidType, true);
            DBUtil.createOrAlterColumn(getConnection(), "AbstractDeliveryOrder", "ecsData_serviceName", char255Type, true);
            DBUtil.createOrAlterColumn(getConnection(), "AbstractDeliveryOrder", "ecsData_courierName", char255Type, true);
            DBUtil.createOrAlterColumn(getConnection(), "AbstractDeliveryOrder", "ecsData_courierPhone", char50Type, true);
            DBUtil.createOrAlterColumn(getConnection(), "AbstractDeliveryOrder", "ecsData_courierComment", char500Type, true);
        }

        if (DBUtil.tableExists(getConnection(), "Delivery")) {
            DBUtil.createOrAlterColumn(getConnection(), "Delivery", "ecsData_serviceId", guidType, true);
            DBUtil.createOrAlterColumn(getConnection(), "Delivery", "ecsData_serviceName", char255Type, true);
            DBUtil.createOrAlterColumn(getConnection(), "Delivery", "ecsData_courierName", char255Type, true);
            DBUtil.createOrAlterColumn(getConnection(), "Delivery", "ecsData_courierPhone", char50Type, true);
            DBUtil.createOrAlterColumn(getConnection(), "Delivery", "ecsData_courierComment", char500Type, true);
        }
    }
}
