/*
 * Makes sure the Corporation singleton has an addressShowTypeSettings value. If the property is
 * missing or null, it creates one with live search off, the new format off and the address show
 * type LEGACY, then saves it.
 */
package resto.db.upgrade.script.v8_6;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class AddressShowSettingsUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // This runs before the early return, so for a replicating RMS, Corporation is forced into
        // replication even when no settings are written.
        if (isReplicatingRMS()) {
            addForcedReplicationClass("Corporation");
        }

        final XMLEntity corporation = getXmlDao().loadSingleton("Corporation");

        final XMLValue addressShowTypeSettingsProperty = corporation.tryGetProperty("addressShowTypeSettings");
        if (addressShowTypeSettingsProperty != null && !addressShowTypeSettingsProperty.isNull()) {
            return;
        }

        final XMLValue newAddressShowTypeSettingsProperty = corporation.tryCreateProperty("addressShowTypeSettings");
        newAddressShowTypeSettingsProperty.createProperty("useLiveSearch").setBooleanValue(false);
        newAddressShowTypeSettingsProperty.createProperty("useNewFormat").setBooleanValue(false);
        newAddressShowTypeSettingsProperty.createProperty("addressShowType").setStringValue("LEGACY");

        getXmlDao().update(corporation);
    }
}
