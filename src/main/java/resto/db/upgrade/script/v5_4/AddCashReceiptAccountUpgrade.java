/*
 * Fills missing accounts on every ExternalApiPaymentType: cashReceiptAccount gets the chart's
 * cashInTheWay account, and revenueAccount gets revenuesWithoutDiscountsAccount. Both accounts are
 * resolved once, from the CafeSetup singleton's chartOfAccounts, before the loop. On a replicating
 * RMS it forces replication of three classes but still goes on to edit local data.
 */
package resto.db.upgrade.script.v5_4;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Заполняет у ExternalApiPaymentType счета cashReceiptAccount и revenueAccount, если они не заданы.
 */
@SuppressWarnings("unused")
public class AddCashReceiptAccountUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("ExternalApiPaymentType");
            addForcedReplicationClass("IikoNetSettings");
            addForcedReplicationClass("PaymentSystem");
        }

        final XMLEntityDao dao = getXmlDao();
        final List<XMLEntity> externalApiPaymentTypes = dao.loadAll("ExternalApiPaymentType");
        final XMLEntity cafeSetup = dao.loadSingleton("CafeSetup");

        final XMLValue chartOfAccounts = cafeSetup.getProperty("chartOfAccounts");
        final XMLEntity cashInTheWay = dao.getXMLEntityProperty(chartOfAccounts, "cashInTheWay");
        final XMLEntity revenuesWithoutDiscountsAccount = dao.getXMLEntityProperty(chartOfAccounts, "revenuesWithoutDiscountsAccount");

        for (XMLEntity paymentType : externalApiPaymentTypes) {
            // Only an absent cashReceiptAccount is filled; one that exists with a null value stays
            // null. revenueAccount below is filled both when it is absent and when it is null.
            if (!paymentType.hasProperty("cashReceiptAccount")) {
                paymentType.createProperty("cashReceiptAccount").setReferenceValue(cashInTheWay);
            }
            if (!paymentType.hasProperty("revenueAccount") || paymentType.getProperty("revenueAccount").isNull()) {
                paymentType.tryCreateProperty("revenueAccount").setReferenceValue(revenuesWithoutDiscountsAccount);
            }
        }

        // All loaded payment types are written back, whether changed or not.
        dao.updateAll(externalApiPaymentTypes);
    }
}
