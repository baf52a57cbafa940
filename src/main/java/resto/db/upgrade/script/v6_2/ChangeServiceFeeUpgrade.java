/*
 * Converts the predefined rounding-down service fee from separate service and discountType
 * references into one entry of a serviceByDiscountType map. In that entry the discount type is the
 * key and the service is the value. The entity is loaded and saved through the XML DAO. The script
 * logs a warning and stops, without saving, if the entity or either old field is missing.
 */
package resto.db.upgrade.script.v6_2;

import java.util.Objects;

import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.log4j.RestoLogger;

public class ChangeServiceFeeUpgrade extends UpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void runUpgradeScript() throws Exception {
        // On a replicating RMS the ServiceFee class is registered for forced replication, before
        // any check that might return early.
        if (isReplicatingRMS()) {
            addForcedReplicationClass("ServiceFee");
        }

        XMLEntityDao dao = getXmlDao();
        XMLEntity serviceFeeRounding = dao.tryLoad(PredefinedGuids.SERVICE_FEE_ROUNDING_DOWN_GUID.getId());
        if (serviceFeeRounding == null) {
            LOG.warn.format("Predefined service fee not found: %s", PredefinedGuids.SERVICE_FEE_ROUNDING_DOWN_GUID.getId());
            return;
        }
        XMLValue service = serviceFeeRounding.tryGetProperty("service");
        XMLValue discount = serviceFeeRounding.tryGetProperty("discountType");
        if (service == null || service.isNull()) {
            LOG.warn.format("Field service is not set for serviceFee: %s", PredefinedGuids.SERVICE_FEE_ROUNDING_DOWN_GUID.getId());
            return;
        }
        if (discount == null || discount.isNull()) {
            LOG.warn.format("Field discountType is not set for serviceFee: %s", PredefinedGuids.SERVICE_FEE_ROUNDING_DOWN_GUID.getId());
            return;
        }

        Guid serviceId = Objects.requireNonNull(service.getGuidValue());
        Guid discountId = Objects.requireNonNull(discount.getGuidValue());

        XMLValue serviceByDiscountType = serviceFeeRounding.getOrCreateProperty("serviceByDiscountType");

        // The key is stored as a reference typed ServiceFeeDiscountType, while the value reference
        // is given a null type.
        XMLValue key = serviceByDiscountType.createProperty("k");
        key.setReferenceValue(discountId, "ServiceFeeDiscountType");

        XMLValue value = serviceByDiscountType.createProperty("v");
        value.setReferenceValue(serviceId, null);

        // Deleting the old fields after copying them means a second run finds service missing and
        // returns at the warning above, instead of adding a duplicate map entry.
        serviceFeeRounding.deleteProperty("service");
        serviceFeeRounding.deleteProperty("discountType");

        dao.update(serviceFeeRounding);
    }
}
