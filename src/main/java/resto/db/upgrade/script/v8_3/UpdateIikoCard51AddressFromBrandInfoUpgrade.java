package resto.db.upgrade.script.v8_3;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import resto.brand.out.BrandInfo;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.utils.log4j.RestoLogger;

/**
 * Обновляет адрес сервера для обмена с iikoCard в настройках.
 */
public class UpdateIikoCard51AddressFromBrandInfoUpgrade extends UpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * LITERAL makes the dot match only a dot, so the host text is compared character for character
     * and case matters.
     */
    private static final Pattern IIKO_BIZ_PATTERN = Pattern.compile("https://iiko.biz", Pattern.LITERAL);

    @Override
    public void runUpgradeScript() throws Exception {
        // On a replicating server the settings class is registered for forced replication before
        // anything is checked, even if the script then returns early.
        if (isReplicatingRMS())
            addForcedReplicationClass("IikoCard51Settings");

        final XMLEntity iikoCardSettings = getXmlDao().tryLoadSingleton("IikoCard51Settings");
        if (iikoCardSettings == null) {
            LOG.warn.format("IikoCard51Settings not found, skipping upgrade");
            return;
        }
        final XMLValue mainServerAddressProperty = iikoCardSettings.tryGetProperty("mainServerAddress");
        if (mainServerAddressProperty == null || mainServerAddressProperty.getStringValue() == null) {
            return;
        }
        final String oldValue = mainServerAddressProperty.getStringValue();
        if (oldValue.startsWith(BrandInfo.CLOUD_API_LEGACY_URL))
            return; // если уже новый адрес, не трогаем
        final String newValue =
                IIKO_BIZ_PATTERN.matcher(oldValue).replaceAll(Matcher.quoteReplacement(BrandInfo.CLOUD_API_LEGACY_URL));
        mainServerAddressProperty.setStringValue(newValue);
        getXmlDao().update(iikoCardSettings);
    }
}
