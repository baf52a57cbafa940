/*
 * Marks four predefined OuterEconomicActivityNomenclatureCode entities as system entries by
 * setting isSystem to true and saving each one. On a replicating RMS it edits nothing and only
 * forces replication of that class.
 */
package resto.db.upgrade.script.v7_8;

import java.util.Arrays;
import java.util.List;

import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class UpdateSystemOuterEconomicActivityNomenclatureCodeUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // Replicating nodes skip the local edit and rely on forced replication of the whole class.
        if (isReplicatingRMS()) {
            addForcedReplicationClass("OuterEconomicActivityNomenclatureCode");
            return;
        }
        List<PredefinedGuids> predefinedGuids = Arrays.asList(
                PredefinedGuids.OUTER_ECONOMIC_ACTIVITY_CODE_2402_10_000_0,
                PredefinedGuids.OUTER_ECONOMIC_ACTIVITY_CODE_2402_20_100_0,
                PredefinedGuids.OUTER_ECONOMIC_ACTIVITY_CODE_2402_20_900_0,
                PredefinedGuids.OUTER_ECONOMIC_ACTIVITY_CODE_2402_90_000_0
        );
        final XMLEntityDao dao = getXmlDao();
        for (PredefinedGuids predefinedGuid : predefinedGuids) {
            // tryLoad may return null when a predefined code is absent from this database, and
            // such a code is skipped without error.
            XMLEntity xmlEntity = dao.tryLoad("OuterEconomicActivityNomenclatureCode", predefinedGuid.getId());
            if (xmlEntity != null) {
                // isSystem is created if missing and is set to true whatever its earlier value.
                XMLValue isSystem = xmlEntity.getOrCreateProperty("isSystem");
                isSystem.setBooleanValue(true);
                dao.update(xmlEntity);
            }
        }
    }
}
