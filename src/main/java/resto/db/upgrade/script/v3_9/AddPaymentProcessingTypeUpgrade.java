/*
 * Gives each payment type entity of the seven listed kinds a paymentProcessingType derived from
 * its canBeCreatedExternallyFromBiz flag. A true flag yields BOTH and a false flag yields
 * INTERNAL. When the flag is absent, it is created as false and the type gets INTERNAL. Entities
 * that already have paymentProcessingType are neither changed nor saved.
 */
package resto.db.upgrade.script.v3_9;

import java.sql.SQLException;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class AddPaymentProcessingTypeUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws SQLException, XMLStreamException {
        final XMLEntityDao xmlDao = getXmlDao();
        List<XMLEntity> paymentTypesList = xmlDao.loadAll("CashPaymentType",
                "ConfigurablePaymentType", "CreditPaymentType", "ExternalApiPaymentType",
                "NonCashPaymentType", "VoucherPaymentType", "WriteoffPaymentType");
        for (XMLEntity paymentType : paymentTypesList) {
            if (!paymentType.containsProperty("paymentProcessingType")) {
                XMLValue newProperty = paymentType.createProperty("paymentProcessingType");
                // A null result here means the entity has no such flag, which leads to the else
                // branch below.
                XMLValue canBeCreatedExternallyFromBizProperty = paymentType.tryGetProperty("canBeCreatedExternallyFromBiz");
                if (canBeCreatedExternallyFromBizProperty != null) {
                    if (canBeCreatedExternallyFromBizProperty.getBooleanValue())
                        newProperty.setText("BOTH");
                    else 
                        newProperty.setText("INTERNAL");
                } else {
                    // The missing flag is written as false so that it agrees with the INTERNAL
                    // value set on the next line.
                    paymentType.createProperty("canBeCreatedExternallyFromBiz").setBooleanValue(false);
                    newProperty.setText("INTERNAL");
                }
                xmlDao.update(paymentType);
            }
        }
    }
    
}
