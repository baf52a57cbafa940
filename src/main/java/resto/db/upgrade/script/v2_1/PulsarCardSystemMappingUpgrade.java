/*
 * Moves three settings of each PulsarMapping into a new nested cardSystemMapping property: the
 * use-default flag, the optional default payment type and the payment-types map. For each setting,
 * the value is copied into the new property before the old top-level property is deleted. The
 * mapping is then updated once at the end of its loop pass.
 */
package resto.db.upgrade.script.v2_1;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class PulsarCardSystemMappingUpgrade extends UpgradeScript {
    private static final String PROPERTY_USE_DEFAULT_PAYMENT_TYPE = "useDefaultPaymentType";
    private static final String PROPERTY_DEFAULT_PAYMENT_TYPE = "defaultPaymentType";
    private static final String PROPERTY_PAYMENT_TYPES = "paymentTypes";

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        for (XMLEntity pulsarMapping : dao.loadAll("PulsarMapping")) {
            XMLValue cardSystemMapping = pulsarMapping.createProperty("cardSystemMapping");
            XMLValue useDefaultPaymentType = pulsarMapping.getProperty(PROPERTY_USE_DEFAULT_PAYMENT_TYPE);

            // The flag and the paymentTypes map are read with getProperty and no presence check,
            // so every mapping is expected to carry both; only the default payment type is
            // optional.
            cardSystemMapping.createProperty(PROPERTY_USE_DEFAULT_PAYMENT_TYPE).setBooleanValue(useDefaultPaymentType.getBooleanValue());
            pulsarMapping.deleteProperty(PROPERTY_USE_DEFAULT_PAYMENT_TYPE);

            XMLValue defaultPaymentType = pulsarMapping.tryGetProperty(PROPERTY_DEFAULT_PAYMENT_TYPE);
            if (defaultPaymentType != null) {
                XMLValue newDefaultPaymentType = cardSystemMapping.createProperty(PROPERTY_DEFAULT_PAYMENT_TYPE);
                Guid id = defaultPaymentType.getGuidValue();
                if (id != null) {
                    // The old value held a bare guid while the new property holds a reference, so
                    // the target entity is loaded by that id. A null guid becomes an explicit null
                    // value.
                    newDefaultPaymentType.setReferenceValue(dao.load(id));
                } else {
                    newDefaultPaymentType.makeNull();
                }
                pulsarMapping.deleteProperty(PROPERTY_DEFAULT_PAYMENT_TYPE);
            }

            XMLValue paymentTypes = pulsarMapping.getProperty(PROPERTY_PAYMENT_TYPES);
            cardSystemMapping.createProperty(PROPERTY_PAYMENT_TYPES).setMapValue(paymentTypes.getMapValue());
            pulsarMapping.deleteProperty(PROPERTY_PAYMENT_TYPES);
            dao.update(pulsarMapping);
        }
    }
}
