/*
 * Fills the department link of every Group whose department property is null. loadGroupDepartments
 * must run first. It either caches the current RMS department, which then applies to all groups,
 * or maps each session group to the distinct departments found in UserActionEvent rows with dtype
 * 'CSE'. findDepartmentForGroup then returns the cached department, or the group's only mapped
 * department. Groups with no mapping, or with several departments, are logged and left unchanged.
 */
package resto.db.upgrade.script.v4_0;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class AddDepartmentToGroupUpgrade extends UpgradeScript {

    private final static String DEPARTMENT_PROP_NAME = "department";

    /**
     * Если заполнен значит, все группы будут относиться к 1 подразделению:
     * это текущее подразделение в рестобеке
     */
    @Nullable
    private Guid rmsDepartmentGuid;

    /**
     * Подразделения групп по событиям закрытия смены
     */
    @NotNull
    private Map<Guid, List<Guid>> groupsDepartments = Maps.newHashMap();

    @Override
    public void runUpgradeScript() throws Exception {

        // This must come before the loop, because findDepartmentForGroup reads both fields this
        // call sets.
        loadGroupDepartments();

        // проставляем в группы корректные значения
        XMLEntityDao xmlDao = getXmlDao();
        List<XMLEntity> groupList = xmlDao.loadAll("Group");
        for (XMLEntity group : groupList) {
            // Only null links are filled, so rerunning the script does not overwrite departments
            // that are already set.
            if (group.isPropertyNull(DEPARTMENT_PROP_NAME)) {
                Guid departmentId = findDepartmentForGroup(group.getId());

                if (departmentId == null) {
                    log().warn.format("Unable to find department for group: %s, group will not be updated", group.getId());
                    continue;
                }

                XMLValue departmentValue = group.getOrCreateProperty(DEPARTMENT_PROP_NAME);
                // Both the class name and the guid are written on the value before the group is
                // updated.
                departmentValue.setConcreteClassName("Department");
                departmentValue.setGuidValue(departmentId);

                log().info(String.format("Set department: %s for group: %s", departmentId, group.getId()));
                xmlDao.update(group);

            } else {
                log().info(String.format("Group: %s already has a link to the department: %s", group.getId(), group.getProperty(DEPARTMENT_PROP_NAME).getGuidValue()));
            }
        }
    }

    private void loadGroupDepartments() {
        // если текущее подразделение является только одно для рестобека,
        // тогда для всех существующих групп мы вернем его
        rmsDepartmentGuid = getCurrentRmsDepartmentId();
        // When a current department exists, the query is skipped and the map stays empty.
        if (rmsDepartmentGuid != null)
            return;

        // Grouping by both columns yields one row per distinct pair. For example, rows (G1,D1),
        // (G1,D2) and (G2,D1) produce G1 -> [D1, D2] and G2 -> [D1].
        QueryBuilder builder = new QueryBuilder(
                "SELECT                                     \n" +
                "  e.session_group groupId,                 \n" +
                "  e.department departmentId                \n" +
                "FROM UserActionEvent e                     \n" +
                // факт закрытия смены
                "WHERE e.dtype = 'CSE'                      \n" +
                "GROUP BY e.session_group, e.department     \n" +
                "ORDER BY e.session_group, e.department     \n");
        
        builder.executeQuery(getConnection(), result -> {
            try {
                while(result.next()) {
                    Guid group = Guid.parseUUID(result.getString(1));
                    Guid department = Guid.parseUUID(result.getString(2));
                    // A row is skipped when either id parses to null.
                    if (group != null && department != null) {
                        if (groupsDepartments.containsKey(group) && groupsDepartments.get(group) != null) {
                            groupsDepartments.get(group).add(department);
                        } else {
                            groupsDepartments.put(group, Lists.newArrayList(department));
                        }
                    }
                }
            } catch (SQLException e) {
                // An SQL error during reading is logged and not rethrown, so the map keeps the
                // rows read before the error and the upgrade goes on.
                log().warn.format(e, "Failed to load group departments from ClosedSessionEvents.");
            }
        });
    }

    @Nullable
    private Guid findDepartmentForGroup(@NotNull Guid groupId) {
        // A cached current department applies to every group, without consulting the map.
        if (rmsDepartmentGuid != null)
            return rmsDepartmentGuid;

        if (!groupsDepartments.containsKey(groupId)) {
            log().warn.format("No ClosedSessionEvents with group: %s", groupId);
            return null;
        }

        List<Guid> departments = groupsDepartments.get(groupId);
        // Each list starts with one element, so it is never empty here. A size above 1 means the
        // group's department is ambiguous, and the group is skipped.
        if (departments.size() != 1) {
            // по идее так быть не должно
            log().warn.format("There are several departments for group: %s in ClosedSessionEvents: %s", groupId, departments);
            return null;
        }

        return departments.iterator().next();
    }
}
