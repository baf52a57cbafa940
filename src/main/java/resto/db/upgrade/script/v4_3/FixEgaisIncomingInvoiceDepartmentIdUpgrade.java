/*
 * Reassigns EgaisIncomingInvoice rows to a department that owns their sourceRarId. It scans every
 * Department's egaisConnectionsSettings.connections for non-empty fsRarId values. For each fsRarId
 * it builds a list of department ids, with non-deleted departments at the front and deleted ones
 * at the back. It then runs one update per fsRarId that sets departmentId to the first id in that
 * list on invoices whose departmentId is null or not in the list.
 */
package resto.db.upgrade.script.v4_3;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class FixEgaisIncomingInvoiceDepartmentIdUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        List<XMLEntity> allDepartmentEntities = getXmlDao().loadAll("Department");
        Map<String, LinkedList<Guid>> departmentIdsByRarId = new HashMap<>();

        for (XMLEntity department : allDepartmentEntities) {
            if (!department.hasProperty("egaisConnectionsSettings")){
                continue;
            }
            XMLValue egaisConnectionsSettings = department.getProperty("egaisConnectionsSettings");
            if (!egaisConnectionsSettings.hasProperty("connections")){
                continue;
            }
            XMLValue connections = egaisConnectionsSettings.getProperty("connections");
            List<XMLValue> fsRarIdInDepartmentList = connections.getCollectionValue();
            for (XMLValue fsRarIdInDepartment : fsRarIdInDepartmentList) {
                if (!fsRarIdInDepartment.hasProperty("fsRarId")){
                    continue;
                }
                XMLValue fsRarIdProperty = fsRarIdInDepartment.getProperty("fsRarId");
                String fsRarId = fsRarIdProperty.getStringValue();
                // Connections without an fsRarId value (null or "") cannot be matched to invoices
                // and are skipped.
                if (StringUtils.isEmpty(fsRarId)) {
                    continue;
                }
                // Example: deleted department A and active department B both use rar id X. A is
                // appended, giving [A], then B is put at the front, giving [B, A]. Invoices with X
                // pointing at some other department C are moved to B, while invoices already on A
                // keep A.
                LinkedList<Guid> departments = departmentIdsByRarId.computeIfAbsent(fsRarId, id -> new LinkedList<>());
                if (department.isDeleted()) {
                    departments.addLast(department.getId());
                } else {
                    departments.addFirst(department.getId());
                }
                departmentIdsByRarId.put(fsRarId, departments);
            }
        }
        for (Map.Entry<String, LinkedList<Guid>> entry : departmentIdsByRarId.entrySet()) {
            String rarId = entry.getKey();
            LinkedList<Guid> departmentIds = entry.getValue();
            // Every list holds at least one id because it is created only when an id is added, so
            // iterator().next() always finds the preferred department. The whole list is bound to
            // NOT IN, so invoices already on any department with this rar id are left alone.
            QueryBuilder query = new QueryBuilder("UPDATE EgaisIncomingInvoice        \n"
                    + "   SET departmentId = ?            \n"
                    + " WHERE sourceRarId = ?             \n"
                    + "   AND (departmentId is NULL       \n"
                    + "     OR departmentId NOT IN ?)     \n", departmentIds.iterator().next(), rarId, departmentIds);

            executeUpdate(query);
        }
    }
}
