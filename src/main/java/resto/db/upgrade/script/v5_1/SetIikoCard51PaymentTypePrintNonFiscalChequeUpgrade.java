/*
 * Turns on printNonFiscalCheque for each IikoCard51PaymentType entity that loadAll returns,
 * creating the property where it is absent and saving each entity. On a replicating RMS it only
 * registers the class for forced replication and leaves local data unchanged.
 */
package resto.db.upgrade.script.v5_1;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class SetIikoCard51PaymentTypePrintNonFiscalChequeUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("IikoCard51PaymentType");
            return;
        }
        XMLEntityDao xmlDao = getXmlDao();
        List<XMLEntity> iikoCard51PaymentTypes = xmlDao.loadAll("IikoCard51PaymentType");
        for (XMLEntity paymentType : iikoCard51PaymentTypes) {
            paymentType.getOrCreateProperty("printNonFiscalCheque").setBooleanValue(true);
            xmlDao.update(paymentType);
        }
    }
}
