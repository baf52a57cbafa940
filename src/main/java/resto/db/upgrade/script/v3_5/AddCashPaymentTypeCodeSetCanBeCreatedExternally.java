/*
 * Loads the cash payment type entity by its fixed named id and does nothing if that entity is
 * absent. On chain or standalone servers, it adds a code of CASH and a
 * canBeCreatedExternallyFromBiz flag set to true, but only for properties the entity lacks. On
 * replicating servers, it also registers CashPaymentType for forced replication.
 */
package resto.db.upgrade.script.v3_5;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class AddCashPaymentTypeCodeSetCanBeCreatedExternally extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        XMLEntity cashPaymentType = dao.tryLoad(Guid.named("cashPaymentType"));
        if (cashPaymentType != null) {
            if (isChainOrStandaloneRMS()) {
                // Records whether any property was added, so the entity is written back only when
                // it changed and a rerun makes no update.
                boolean daoUpdateNeeded = false;

                if (!cashPaymentType.hasProperty("code")) {
                    cashPaymentType.createProperty("code").setText("CASH");
                    daoUpdateNeeded = true;
                }

                if (!cashPaymentType.hasProperty("canBeCreatedExternallyFromBiz")) {
                    cashPaymentType.createProperty("canBeCreatedExternallyFromBiz").setBooleanValue(true);
                    daoUpdateNeeded = true;
                }

                if (daoUpdateNeeded) {
                    dao.update(cashPaymentType);
                }
            }

            if (isReplicatingRMS()) {
                addForcedReplicationClass("CashPaymentType");
            }
        }
    }
}
