/*
 * Clears assignedToDepartments on users that are suppliers but not employees, saving each changed
 * user and logging it at debug level. On a replicating RMS the script only forces replication of
 * User and its dependencies, then returns without editing any user.
 */
package resto.db.upgrade.script.v5_3;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.log4j.RestoLogger;

/**
 * Устанавливаем null в свойство assignedToDepartments для всех Suppliers (учётных записей, не являющихся сотрудниками).
 */
public class SuppliersResetAssignedToDepartmentsUpgrade extends UpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationUserDependencies();
            addForcedReplicationClass("User");
            return;
        }

        final XMLEntityDao dao = getXmlDao();

        for (XMLEntity user : dao.loadAll("User")) {
            final XMLValue supplierProperty = user.tryGetProperty("supplier");
            final XMLValue employeeProperty = user.tryGetProperty("employee");

            // Both flags must be present. A user without the employee property is skipped rather
            // than treated as a non-employee.
            if (supplierProperty != null && supplierProperty.getBooleanValue() &&
                employeeProperty != null && !employeeProperty.getBooleanValue()) {
                final XMLValue assignedToDepartmentsProperty = user.tryCreateProperty("assignedToDepartments");
                assignedToDepartmentsProperty.makeNull();
                dao.update(user);

                // The guard avoids building the toString message when debug logging is off.
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Reset assignedTo departments for supplier " + user.toString());
                }
            }
        }
    }

    /**
     * Fixed identifier string for this script.
     */
    @Override
    @NotNull
    public String getId() {
        return "SuppliersResetAssignedToDepartmentsUpgrade";
    }
}
