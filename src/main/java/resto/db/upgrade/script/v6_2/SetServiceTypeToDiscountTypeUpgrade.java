/*
 * Gives discount type entities of four kinds a default set of service types. On a replicating RMS
 * the four discount classes and Department are first registered for forced replication. Each
 * loaded entity whose serviceTypes property is null or empty receives COMMON, DELIVERY_BY_COURIER
 * and DELIVERY_PICKUP, while entities that already list a service type keep their list. All loaded
 * entities are then saved in one updateAll call.
 */
package resto.db.upgrade.script.v6_2;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class SetServiceTypeToDiscountTypeUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        // This one list names both the classes loaded below and the classes forced into
        // replication.
        final List<String> discountTypes = Arrays.asList("DiscountCardType",
                                                        "FlyerDiscountType",
                                                        "LuckyTicketDiscountType",
                                                        "ServiceFeeDiscountType");

        if (isReplicatingRMS()) {
            for (String discountType : discountTypes) {
                addForcedReplicationClass(discountType);
            }
            addForcedReplicationClass("Department");
        }

        List<XMLEntity> discounts = getXmlDao().loadAll(discountTypes);
        for (XMLEntity discountType : discounts) {
            XMLValue serviceTypes = discountType.tryCreateProperty("serviceTypes");
            if (serviceTypes.isNull() || serviceTypes.getCollectionValue().isEmpty()) {
                final List<XMLValue> serviceTypesXml = Stream.of("COMMON", "DELIVERY_BY_COURIER", "DELIVERY_PICKUP")
                        .map(XMLValue.FUNCTION_TO_COLLECTION_ITEM::apply).collect(Collectors.toList());

                serviceTypes.setCollectionValue(serviceTypesXml);
            }
        }

        getXmlDao().updateAll(discounts);
    }
}
