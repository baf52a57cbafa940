/*
 * Builds the nested personalDataProcessingSettings on the Corporation singleton from two older
 * flat flags plus fixed defaults, and writes nothing when that property already has a non-null
 * value. On a replicating RMS, forced replication of Corporation is requested first, so it happens
 * even when the early return is taken.
 */
package resto.db.upgrade.script.v7_0;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

/**
 * Перенос и изменение параметров настроек работы с ПДн.
 */
public class MoveAndChangeCorporationPdpSettingsUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("Corporation");
        }

        XMLEntity corporation = getXmlDao().loadSingleton("Corporation");

        XMLValue pdpSettingsProperty = corporation.tryGetProperty("personalDataProcessingSettings");

        if (pdpSettingsProperty != null && !pdpSettingsProperty.isNull()) {
            return;
        }

        // The old flags are only read here, not deleted.
        XMLValue isPdpConsentOldProperty = corporation.tryGetProperty("isPersonalDataProcessingConsentRequired");
        XMLValue newCustomersOldProperty = corporation.tryGetProperty("newCustomersReceiveNotificationsByDefault");

        pdpSettingsProperty = corporation.tryCreateProperty("personalDataProcessingSettings");
        // Here and on the next line, a missing old flag counts as true, so only an explicit false
        // gives false.
        pdpSettingsProperty.createProperty("isPdpConsentRequired").setBooleanValue(isPdpConsentOldProperty == null || isPdpConsentOldProperty.getBooleanValue());
        pdpSettingsProperty.createProperty("newCustomersConsentToAllByDefault").setBooleanValue(newCustomersOldProperty == null || newCustomersOldProperty.getBooleanValue());
        pdpSettingsProperty.createProperty("customerDataTransferType").setStringValue("SEND");
        // 30 * 365 gives 10950 days.
        pdpSettingsProperty.createProperty("consentPeriodDays").setIntValue(30 * 365);
        pdpSettingsProperty.createProperty("processingPeriodDays").setIntValue(180);
        pdpSettingsProperty.createProperty("anonymizePeriodDays").setIntValue(30);
        pdpSettingsProperty.createProperty("customerUpdateBatchSize").setIntValue(50000);

        // A single update saves all seven new values along with the corporation entity.
        getXmlDao().update(corporation);
    }
}
