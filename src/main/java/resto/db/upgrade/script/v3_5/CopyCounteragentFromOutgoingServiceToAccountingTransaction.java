/*
 * Sets the destination counteragent of OSRV accounting transactions to the supplier of the
 * OutgoingService document that the transaction's documentId points to. Only transactions whose
 * to_counteragent is still null are updated, so values already set are kept. The script stops if
 * the OutgoingService table is absent.
 */
package resto.db.upgrade.script.v3_5;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class CopyCounteragentFromOutgoingServiceToAccountingTransaction extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "OutgoingService")) {
            return;
        }

        executeUpdate(
                "UPDATE at                                                                \n" +
                "   SET at.to_counteragent = os.supplier                                  \n" +
                "  FROM AccountingTransaction at                                          \n" +
                "  JOIN OutgoingService os ON (at.documentId = os.id)                     \n" +
                " WHERE at.type = 'OSRV'                                                  \n" +
                "   AND at.to_counteragent IS NULL;                                       \n");
    }
}
