/*
 * Moves stored service-address settings from the old address constant to the new one. It first
 * overwrites the address on the predefined settings record and saves it. Then it loads every
 * settings record and rewrites only those that still hold the old address and are tied to one of
 * the two predefined payment types. On a replicating server it forces the related classes into
 * replication before any change. If the predefined record is missing, it logs a warning and stops,
 * so no other record is migrated either.
 */
package resto.db.upgrade.script.v6_1;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.log4j.RestoLogger;

public class ChangePredefinedIikoNetSettingsAddressUpgrade extends UpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    private static final String OLD_IIKO_NET_SERVICE_ADDRESS = "http://plazius.ru:9000/";
    private static final String NEW_IIKO_NET_SERVICE_ADDRESS = "https://plazius.ru:9004/";
    /**
     * Only settings whose relatedType is one of these payment type ids are migrated in the second
     * pass.
     */
    private static final Set<Guid> PREDEFINED_PLAZIUS_PAYMENT_TYPES =
            ImmutableSet.of(PredefinedGuids.PAYMENT_TYPE_PLAZIUS_MOBILE.getId(), PredefinedGuids.PAYMENT_TYPE_PLAZIUS_BONUS.getId());

    @Override
    public void runUpgradeScript() throws Exception {
        // This runs before the early return below, so these classes are registered even when the
        // predefined record is missing.
        if (isReplicatingRMS()) {
            addForcedReplicationClass("IikoNetSettings");
            addForcedReplicationClass("Department");
            addForcedReplicationClass("PaymentType");
            addForcedReplicationClass("DiscountType");
        }

        final XMLEntityDao dao = getXmlDao();

        final XMLEntity iikoNetSettings = dao.tryLoad("IikoNetSettings", PredefinedGuids.IIKO_NET_SETTINGS.getId());

        if (iikoNetSettings == null) {
            LOG.warn.format("IikoNetSettings template could not be found by id: %s", PredefinedGuids.IIKO_NET_SETTINGS.getId());
            return;
        }

        // The address is set whatever its earlier value was, so a custom address on the predefined
        // record is replaced as well.
        final XMLValue iikoNetServiceAddress = iikoNetSettings.getOrCreateProperty("iikoNetServiceAddress");
        iikoNetServiceAddress.setStringValue(NEW_IIKO_NET_SERVICE_ADDRESS);
        dao.update(iikoNetSettings);

        final List<XMLEntity> iikoNetSettingsCollection = dao.loadAll("IikoNetSettings");
        final Collection<XMLEntity> convertedSettings = iikoNetSettingsCollection.stream()
                .filter(settings -> {
                    final XMLValue address = settings.getOrCreateProperty("iikoNetServiceAddress");
                    final XMLValue relatedType = settings.getOrCreateProperty("relatedType");
                    // All conditions must hold, and the address must equal the old string exactly.
                    // For example, a record with the old address but a different relatedType keeps
                    // its address.
                    return OLD_IIKO_NET_SERVICE_ADDRESS.equals(address.getStringValue())
                            && relatedType.getGuidValue() != null
                            && PREDEFINED_PLAZIUS_PAYMENT_TYPES.contains(relatedType.getGuidValue());
                })
                .map((settings) -> {
                    final XMLValue address = settings.getProperty("iikoNetServiceAddress");
                    address.setStringValue(NEW_IIKO_NET_SERVICE_ADDRESS);
                    return settings;
                }).collect(Collectors.toList());

        // Only the records that passed the filter are written; if none match, the list is empty.
        dao.updateAll(convertedSettings);
    }
}
