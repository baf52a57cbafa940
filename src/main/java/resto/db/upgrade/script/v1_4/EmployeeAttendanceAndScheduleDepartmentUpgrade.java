/*
 * Fills in the missing department of employee attendance entries and schedule items. The current
 * node is read from the ServerInstance singleton. A non-chain node writes its own rmsDepartment
 * into every row whose department is null. A chain node does the same with its only not-deleted
 * department when exactly one exists, and otherwise deletes those rows.
 */
package resto.db.upgrade.script.v1_4;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class EmployeeAttendanceAndScheduleDepartmentUpgrade extends UpgradeScript {
    @Override
    @NotNull
    public String getId() {
        return "EmployeeAttendanceAndScheduleDepartmentUpgradeV2";
    }

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();
        final XMLEntity serverInstance = dao.loadSingleton("ServerInstance");
        final XMLEntity currentNode = dao.getXMLEntityProperty(serverInstance, "currentNode");
        final boolean isChain = currentNode.getProperty("chain").getBooleanValue();

        if (isChain) {
            upgradeChain();

        } else {
            final XMLEntity department = dao.getXMLEntityProperty(currentNode, "rmsDepartment");
            final Guid depId = department.getId();
            updateSchedulesAndAttendances(depId);
        }
    }

    private void updateSchedulesAndAttendances(Guid depId) {
        // The Guid goes into the SQL as a quoted string literal. Only rows with a null department
        // change, so a rerun never overwrites departments that are already set.
        DBUtil.execute(getConnection(), String.format("update EmployeeAttendanceEntry set department = '%s' where department is null",
                                                      depId.toString()));
        DBUtil.execute(getConnection(), String.format("update EmployeeScheduleItem set department = '%s' where department is null",
                                                      depId.toString()));
    }

    private void upgradeChain() {
        final List<XMLEntity> corporatedEntities = this.getXmlDao().loadAllNotDeleted("Department");
        // With zero departments or two or more, there is no single department to assign. The
        // null-department rows are then deleted instead.
        if(corporatedEntities.size() == 1){
            log().debug("Current node is chain node. Setting single found department to employee attendances and schedules.");
            // fill department of schedule/attendance entries from the single department found
            updateSchedulesAndAttendances(corporatedEntities.get(0).getId());

        } else {
            log().debug("Current node is chain node. Number of departments is not equal to 1 - will delete employee attendances and schedules with null department.");
            DBUtil.execute(getConnection(), "delete EmployeeAttendanceEntry where department is null");
            DBUtil.execute(getConnection(), "delete EmployeeScheduleItem where department is null");
        }
    }
}
