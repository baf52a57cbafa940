/*
 * Replaces one exact service address with a new one in every IikoNetSettings entity that holds it,
 * writing back only the changed entities. On a replicating RMS it first forces replication of
 * IikoNetSettings, Department, PaymentType and DiscountType, then does the same local rewrite.
 */
package resto.db.upgrade.script.v5_4;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Заменяет старый адрес сервиса в настройках IikoNetSettings на новый.
 */
@SuppressWarnings("unused")
public class ChangeIikoNetServiceAddressUpgrade extends UpgradeScript {
    /**
     * Package-private, unlike the old address, so other classes in this package can read it.
     */
    static final String NEW_IIKO_NET_SERVICE_ADDRESS = "http://loyalty-new.example:9000/";
    private static final String OLD_IIKO_NET_SERVICE_ADDRESS = "http://loyalty-old.example:9000/";

    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("IikoNetSettings");
            addForcedReplicationClass("Department");
            addForcedReplicationClass("PaymentType");
            addForcedReplicationClass("DiscountType");
        }

        final XMLEntityDao dao = getXmlDao();
        final List<XMLEntity> iikoNetSettingsCollection;
        iikoNetSettingsCollection = dao.loadAll("IikoNetSettings");
        final Collection<XMLEntity> convertedSettings = iikoNetSettingsCollection.stream()
                .filter((settings) -> {
                    final XMLValue iikoNetServiceAddress = settings.tryGetProperty("iikoNetServiceAddress");
                    return iikoNetServiceAddress != null && OLD_IIKO_NET_SERVICE_ADDRESS.equals(iikoNetServiceAddress.getStringValue());
                })
                .map((settings) -> {
                    final XMLValue iikoNetServiceAddress = settings.getProperty("iikoNetServiceAddress");
                    iikoNetServiceAddress.setStringValue(NEW_IIKO_NET_SERVICE_ADDRESS);
                    return settings;
                })
                .collect(Collectors.toList());

        dao.updateAll(convertedSettings);
    }
}
