/*
 * Makes sure the driver settings of each CardProcessingDevice carry a useDatabaseConnection flag.
 * Devices lacking a driver or that settings object are logged and skipped. A missing flag is
 * created as true. An existing flag is forced to true only when serverApiUrl is absent, null or
 * empty. Each changed device is saved on its own, right after its change.
 */
package resto.db.upgrade.script.v6_1;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.utils.log4j.RestoLogger;

public class SetEpitomeDriverSettingsUseDatabaseConnectionUpgrade extends UpgradeScript {
    public static final RestoLogger LOG = RestoLogger.getLogger(SetEpitomeDriverSettingsUseDatabaseConnectionUpgrade.class);
    @Override
    public void runUpgradeScript() throws Exception {
        final List<XMLEntity> cardProcessingDevices = getXmlDao().loadAll("CardProcessingDevice");
        for (XMLEntity cardProcessingDevice : cardProcessingDevices) {
            final XMLValue driver = cardProcessingDevice.tryGetProperty("driver");
            if (driver == null || driver.isNull()) {
                LOG.info("Driver not found, nothing to do");
                continue;
            }

            final XMLValue epitomeDriverSettings = driver.tryGetProperty("epitomeDriverSettings");
            if (epitomeDriverSettings == null || epitomeDriverSettings.isNull()) {
                LOG.info("EpitomeDriverSettings not found, nothing to do");
                continue;
            }

            final XMLValue useDatabaseConnection = epitomeDriverSettings.tryGetProperty("useDatabaseConnection");
            // When the flag is created, the device is saved, and continue skips the serverApiUrl
            // check below.
            if (useDatabaseConnection == null || epitomeDriverSettings.isNull()) {
                epitomeDriverSettings.createProperty("useDatabaseConnection").setBooleanValue(true);
                getXmlDao().update(cardProcessingDevice);

                continue;
            } else {
                LOG.info("UseDatabaseConnection exist, check settings");
            }

            // A non-empty serverApiUrl keeps the existing flag as stored. An empty or absent URL
            // falls through and sets it to true.
            final XMLValue serverApiUrl = epitomeDriverSettings.tryGetProperty("serverApiUrl");
            if (serverApiUrl != null && !serverApiUrl.isNull() && !serverApiUrl.getStringValue().isEmpty()) {
                continue;
            }

            // This is reached only when the flag already existed, so useDatabaseConnection is
            // non-null here.
            useDatabaseConnection.setBooleanValue(true);
            getXmlDao().update(cardProcessingDevice);
        }
    }
}
