/*
 * Sets DefaultDistributionAlgorithm to DISTRIBUTION_NOT_SPECIFIED on the Corporation singleton and
 * on every Department, passing that value to getOrCreateProperty. If no Corporation exists, the
 * script logs the fact and stops before touching any department. On a replicating RMS it also
 * marks the corporation and the related organisation classes for forced replication.
 */
package resto.db.upgrade.script.v6_0;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.utils.log4j.RestoLogger;

public class SetDefaultDistributionAlgorithmUpgrade extends UpgradeScript {

    public static final RestoLogger LOG = RestoLogger.getLogger(SetDefaultDistributionAlgorithmUpgrade.class);
    @Override
    public void runUpgradeScript() throws Exception {
        // проставляем по умолчанию DISTRIBUTION_NOT_SPECIFIED для
        // свойства DefaultDistributionAlgorithm корпорации и всем подразделениям

        XMLEntityDao dao = getXmlDao();
        XMLEntity corp = dao.tryLoadSingleton("Corporation");
        // Returning here also leaves every Department untouched, because the department loop comes
        // later.
        if (corp == null) {
            LOG.info("Corporation not found, nothing to do");
            return; // пока не смогли ничего найти - ничего не делаем
        }

        corp.getOrCreateProperty("DefaultDistributionAlgorithm", "DISTRIBUTION_NOT_SPECIFIED");
        dao.update(corp);
        if (isReplicatingRMS()) {
            addForcedReplicationClass("Corporation");
            addForcedReplicationClass("Department");
            addForcedReplicationClass("CentralOffice");
            addForcedReplicationClass("CentralStore");
            addForcedReplicationClass("JurPerson");
            addForcedReplicationClass("OrgDevelopment");
            addForcedReplicationClass("SalePoint");
            addForcedReplicationClass("Manufacture");
        }

        // Each department is written back unconditionally, whether or not it already held the
        // property.
        for (XMLEntity department : dao.loadAll("Department")) {
            department.getOrCreateProperty("DefaultDistributionAlgorithm", "DISTRIBUTION_NOT_SPECIFIED");
            dao.update(department);
        }
    }
}
