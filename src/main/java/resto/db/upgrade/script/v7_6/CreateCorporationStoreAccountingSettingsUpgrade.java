/*
 * Ensures the Corporation singleton has a storeAccountingSettings property, creating it with a
 * null defaultTaxCategory. A second run finds the property present and changes nothing.
 */
package resto.db.upgrade.script.v7_6;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class CreateCorporationStoreAccountingSettingsUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntity corporation = getXmlDao().loadSingleton("Corporation");

        XMLValue storeAccountingSettingsProperty = corporation.tryGetProperty("storeAccountingSettings");
        // An existing non-null settings value is left as is, with no update and no replication
        // marking.
        if (storeAccountingSettingsProperty == null || storeAccountingSettingsProperty.isNull()) {
            if (isReplicatingRMS()) {
                addForcedReplicationClass("Corporation");
            }
            storeAccountingSettingsProperty = corporation.tryCreateProperty("storeAccountingSettings");

            // The nested defaultTaxCategory is created and explicitly given a null guid.
            storeAccountingSettingsProperty.tryCreateProperty("defaultTaxCategory").setGuidValue(null);

            getXmlDao().update(corporation);
        }

    }
}
