/*
 * Forces replication of IikoCard51Settings on replicating installs, then checks the
 * mainServerAddress of every stored IikoCard51Settings entity. Any address that starts with the
 * plain-http prefix tested below is replaced as a whole, including any path after the prefix, by
 * BrandInfo.CLOUD_API_LEGACY_URL.
 */
package resto.db.upgrade.script.v5_0;

import java.util.List;

import resto.brand.out.BrandInfo;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Форсируем репликацию iikoCard51Settings и переключим mainServerAddress на HTTPS.
 */
public class IikoCard51SwitchToHttpsUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("IikoCard51Settings");
        }

        XMLEntityDao xmlDao = getXmlDao();
        List<XMLEntity> iikoCard51Settings = xmlDao.loadAll("IikoCard51Settings");
        for (XMLEntity settings : iikoCard51Settings) {
            XMLValue mainServerAddressProperty = settings.getProperty("mainServerAddress");
            // The null check comes first because startsWith on a null string would throw. Entities
            // with no address or a different address are not updated, and only the changed
            // entities are written back.
            if (mainServerAddressProperty.getStringValue() != null &&
                    mainServerAddressProperty.getStringValue().startsWith("http://loyalty.example")) {
                mainServerAddressProperty.setStringValue(BrandInfo.CLOUD_API_LEGACY_URL);
                xmlDao.update(settings);
            }
        }
    }
}
