/*
 * Adds two customer-data flags to the Corporation singleton and saves it. Consent to personal-data
 * processing is not required, and new customers receive notifications by default. When no
 * Corporation exists, the script only logs and returns. On a replicating RMS, the Corporation
 * class is added to forced replication after the save.
 */
package resto.db.upgrade.script.v6_2;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.utils.log4j.RestoLogger;

public class AddPersonalDataProcessingToCorporationUpgradeScript extends UpgradeScript {
    public static final RestoLogger LOG =
            RestoLogger.getLogger(AddPersonalDataProcessingToCorporationUpgradeScript.class);

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        XMLEntity corporation = dao.tryLoadSingleton("Corporation");
        if (corporation == null) {
            LOG.info("Corporation not found, nothing to do");
            return;
        }

        corporation.getOrCreateProperty(
                "isPersonalDataProcessingConsentRequired",
                p -> p.setBooleanValue(false)
        );
        corporation.getOrCreateProperty(
                "newCustomersReceiveNotificationsByDefault",
                p -> p.setBooleanValue(true)
        );
        dao.update(corporation);

        // The replication step runs only after a successful update. The early return above skips
        // it as well.
        if (isReplicatingRMS()) {
            addForcedReplicationClass("Corporation");
        }
    }
}
