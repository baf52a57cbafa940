/*
 * Fills the missing departmentId of EGAIS document rows from the department whose connection
 * settings list their sourceRarId. A map from FSRAR id to department id is built first from all
 * departments. Then each listed table that exists is scanned for distinct sourceRarId values among
 * rows without a department, and those rows get the mapped id. The map must be built before any
 * table is fixed, because fixDepartmentIdForTable reads it.
 */
package resto.db.upgrade.script.v7_9;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

/**
 * Заполнить отделы (departmentId) для существующих ЕГАИС-документов.
 */
public class FixEgaisDocumentsDepartmentIdUpgrade extends UpgradeScript
{
    @Override
    public void runUpgradeScript() throws Exception {
        buildSingleDepartmentByRarIdMap();
        fixDepartmentIdForTable("EgaisQueryOrganization");
        fixDepartmentIdForTable("EgaisQueryProduct");
        fixDepartmentIdForTable("EgaisQueryFormA");
        fixDepartmentIdForTable("EgaisQueryNotAnsweredInvoices");
        fixDepartmentIdForTable("EgaisQueryResendInvoice");
        fixDepartmentIdForTable("EgaisIncomingInvoice");
    }

    private void fixDepartmentIdForTable(@NotNull String tableName) {
        if (DBUtil.tableExists(getConnection(), tableName)) {
            QueryBuilder query = new QueryBuilder(
                "SELECT DISTINCT sourceRarId   " + "\n" +
                "  FROM " + tableName + "      " + "\n" +
                " WHERE departmentId IS NULL   " + "\n" +
                ";                             " + "\n"
            );

            // One UPDATE runs per distinct sourceRarId; ids missing from the map, or mapped to
            // null because they are shared, leave their rows with a null departmentId.
            query.executeQuery(getConnection(), resultSet -> {
                while (resultSet.next()) {
                    String sourceRarId = resultSet.getString("sourceRarId");
                    Guid newDepartmentId = singleDepartmentIdByRarIdMap.get(sourceRarId);
                    if (newDepartmentId != null) {
                        executeUpdate(
                                "UPDATE " + tableName + "                         " + "\n" +
                                "   SET departmentId = '" + newDepartmentId + "'  " + "\n" +
                                " WHERE departmentId IS NULL                      " + "\n" +
                                "   AND sourceRarId = '" + sourceRarId + "'       " + "\n" +
                                ";                                                " + "\n"
                        );
                    }
                }
            });
        }
    }

    private void buildSingleDepartmentByRarIdMap() {
        singleDepartmentIdByRarIdMap = new HashMap<>();
        Iterable<XMLEntity> departments = getXmlDao().iterateAll("Department");
        for (XMLEntity department : departments) {
            XMLValue settings = department.tryGetProperty("egaisConnectionsSettings");

            if (settings == null || settings.isNull()) {
                continue;
            }

            XMLValue rmsManagedConnectionProperty = settings.getProperty("rmsManagedConnection");
            boolean isRmsManagedConnection = rmsManagedConnectionProperty.getBooleanValue();
            // When isChain() is true, departments with an RMS-managed connection are skipped, so
            // their ids never enter the map.
            if (isChain() && isRmsManagedConnection) {
                // не берем в расчет отделы в офисах, отделы которых подключились к РМС
                continue;
            }

            // A set, so an id listed twice in one department's connections counts once and cannot
            // mark itself as shared.
            Collection<String> departmentFsRarIds = new HashSet<>();

            XMLValue connections = settings.getProperty("connections");
            List<XMLValue> collectionValue = connections.getCollectionValue();
            for (XMLValue connection : collectionValue) {
                XMLValue fsRarId = connection.tryGetProperty("fsRarId");
                if (fsRarId != null && ! fsRarId.isNull()) {
                    departmentFsRarIds.add(fsRarId.getStringValue());
                }
            }

            for (String fsRarId : departmentFsRarIds) {
                // A second department with the same id sets the value to null, and later ones keep
                // it null since the key stays present. Example: departments A and B both list X,
                // giving X to null, so rows with X are not updated.
                if (singleDepartmentIdByRarIdMap.containsKey(fsRarId)) {
                    singleDepartmentIdByRarIdMap.put(fsRarId, null);
                } else {
                    singleDepartmentIdByRarIdMap.put(fsRarId, department.getId());
                }
            }
        }
    }

    /**
     * FSRAR id to the only department using it, or to null when several do.
     */
    private Map<String, Guid> singleDepartmentIdByRarIdMap;
}
