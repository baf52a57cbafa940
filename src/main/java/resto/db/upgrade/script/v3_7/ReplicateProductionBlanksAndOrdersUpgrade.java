/*
 * Fills the departmentFrom column of ProductionOrderDocument and forces replication of the
 * corporate structure and production blanks. The column is added first if it is missing, whatever
 * the server role. On a chain server, each document's storeFrom is resolved through the corporate
 * hierarchy to its nearest Department ancestor, and that id is written to departmentFrom. The
 * hierarchy is loaded once into an id-keyed map, and documents without a department ancestor are
 * logged. On a replicating server the corporate classes and ProductionOrderBlank are then marked
 * for forced replication.
 */
package resto.db.upgrade.script.v3_7;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class ReplicateProductionBlanksAndOrdersUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // The column must exist before the chain-only UPDATE statements below write to it.
        if (!DBUtil.columnExists(getConnection(), "ProductionOrderDocument", "departmentFrom")) {
            executeUpdate("ALTER TABLE ProductionOrderDocument ADD departmentFrom uniqueidentifier");
        }

        if (isChain()) {
            // Only the entities returned here end up in the map, so the hierarchy walk can step
            // only through these types.
            List<XMLEntity> corporateEntities = getXmlDao().loadAll(
                    "Store",
                    new String[]{"Department", "CentralOffice", "CentralStore", "Manufacture",
                            "Corporation", "JurPerson", "OrgDevelopment", "SalePoint"}
            );
            // Guava's uniqueIndex requires distinct ids and throws if two loaded entities share
            // one.
            Map<Guid, XMLEntity> corporateEntityMap = Maps.uniqueIndex(corporateEntities, XMLEntity.FUNCTION_ID);

            List<Object[]> queryResult = DBUtil.executeQuery(
                    getConnection(), "SELECT id, storeFrom FROM ProductionOrderDocument"
            );
            for (Object[] row : queryResult) {
                // Both columns are read as strings and parsed into Guid values.
                String idStr = (String) row[0];
                String storeFromIdStr = (String) row[1];

                Guid docId = Guid.parseUUID(idStr);
                Guid storeFromId = Guid.parseUUID(storeFromIdStr);

                // A store id that is not in the map yields null, and then no department is
                // found.
                XMLEntity storeEntity = corporateEntityMap.get(storeFromId);
                Guid parentId;
                {
                    // The walk starts from the store's npeParent, not from the store itself; the
                    // later steps follow the "parent" property.
                    XMLValue npeParentProperty = storeEntity != null ? storeEntity.tryGetProperty("npeParent") : null;
                    parentId = npeParentProperty != null ? npeParentProperty.getGuidValue() : null;
                }

                // walk up the hierarchy until a department is found
                while (parentId != null) {
                    XMLEntity parent = corporateEntityMap.get(parentId);
                    // Example: for a store whose npeParent is a SalePoint whose parent is a
                    // Department, the loop breaks on its second pass, leaving parentId as the
                    // Department's id.
                    if ("Department".equals(parent.getConcreteClassName())) {
                        break;
                    } else {
                        XMLValue parentProperty = parent.tryGetProperty("parent");
                        parentId = (parentProperty != null) ? parentProperty.getGuidValue() : null;
                    }
                }

                // parentId is non-null only when the loop broke on a Department; a missing parent
                // property ends the walk with null.
                if (parentId != null) {
                    DBUtil.prepareAndExecute(
                            getConnection(),
                            "UPDATE ProductionOrderDocument SET departmentFrom = ? WHERE id = ?",
                            parentId, docId
                    );
                } else {
                    log().warn.format(
                            "No department found for ProductionOrderDocument=%s with store=%s",
                            docId, storeFromId
                    );
                }
            }
        }

        if (isReplicatingRMS()) {
            // Forced replication is queued for the same corporate classes that were loaded above,
            // plus ProductionOrderBlank.
            addForcedReplicationClass("Store");
            addForcedReplicationClass("Department");
            addForcedReplicationClass("CentralOffice");
            addForcedReplicationClass("CentralStore");
            addForcedReplicationClass("Corporation");
            addForcedReplicationClass("JurPerson");
            addForcedReplicationClass("OrgDevelopment");
            addForcedReplicationClass("SalePoint");
            addForcedReplicationClass("Manufacture");
            addForcedReplicationClass("ProductionOrderBlank");
        }
    }

    @NotNull
    @Override
    public String getId() {
        // Identifier of this script returned by getId.
        return "ReplicateProductionBlanksAndOrdersUpgrade2";
    }
}
