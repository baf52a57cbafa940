package resto.db.upgrade.script.v7_6;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

/**
 * Creates an empty storeAccountingSettings on the Corporation singleton only when it is absent or
 * null, so a second run changes nothing.
 */
public class CreateCorporationStoreAccountingSettingsUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntity corporation = getXmlDao().loadSingleton("Corporation");

        XMLValue taxSettingsProperty = corporation.tryGetProperty("storeAccountingSettings");
        if (taxSettingsProperty == null || taxSettingsProperty.isNull()) {
            if (isReplicatingRMS()) {
                addForcedReplicationClass("Corporation");
            }
            taxSettingsProperty = corporation.tryCreateProperty("storeAccountingSettings");

            // The tax category starts as a null guid.
            taxSettingsProperty.tryCreateProperty("defaultTaxCategory").setGuidValue(null);

            getXmlDao().update(corporation);
        }

    }
}
