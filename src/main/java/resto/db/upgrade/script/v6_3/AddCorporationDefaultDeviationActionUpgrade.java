/*
 * Gives the Corporation singleton a defaultDeviationAction of NOT_NOTIFY when that property is
 * absent or null, and saves the entity only in that case; a property that already holds a value is
 * left as it is. On a replicating RMS, Corporation is registered for forced replication before the
 * entity is loaded, so this happens even when no Corporation exists.
 */
package resto.db.upgrade.script.v6_3;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.utils.log4j.RestoLogger;

public class AddCorporationDefaultDeviationActionUpgrade extends UpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("Corporation");
        }

        XMLEntity corporation = getXmlDao().tryLoadSingleton("Corporation");
        if (corporation == null) {
            LOG.info("No Corporation entity found, nothing to do");
            return;
        }

        XMLValue defaultDeviationAction = corporation.tryGetProperty("defaultDeviationAction");
        if (defaultDeviationAction == null || defaultDeviationAction.isNull()) {
            corporation.tryCreateProperty("defaultDeviationAction").setStringValue("NOT_NOTIFY");
            getXmlDao().update(corporation);
        }
    }

    /**
     * Replaces the inherited id with this fixed string.
     */
    @NotNull
    @Override
    public String getId() {
        return "AddCorporationDefaultDeviationActionUpgrade1";
    }
}
