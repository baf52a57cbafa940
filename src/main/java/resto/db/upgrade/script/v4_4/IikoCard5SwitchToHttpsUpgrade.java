/*
 * Points IikoCard5Settings entities whose mainServerAddress begins with the plain-HTTP prefix
 * checked below at BrandInfo.CLOUD_API_LEGACY_URL. On a replicating server the class is first
 * marked for forced replication. Only entities whose address actually changes are saved, and a
 * null address is skipped.
 */
package resto.db.upgrade.script.v4_4;

import java.util.List;

import resto.brand.out.BrandInfo;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class IikoCard5SwitchToHttpsUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("IikoCard5Settings");
        }

        XMLEntityDao xmlDao = getXmlDao();
        List<XMLEntity> iikoCard5Settings = xmlDao.loadAll("IikoCard5Settings");
        for (XMLEntity settings : iikoCard5Settings) {
            XMLValue mainServerAddressProperty = settings.getProperty("mainServerAddress");
            if (mainServerAddressProperty.getStringValue() != null && mainServerAddressProperty.getStringValue().startsWith("http://iiko.biz")) {
                mainServerAddressProperty.setStringValue(BrandInfo.CLOUD_API_LEGACY_URL);
                xmlDao.update(settings);
            }
        }
    }
}
