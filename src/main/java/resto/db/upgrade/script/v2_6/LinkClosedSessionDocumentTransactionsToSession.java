/*
 * Copies session_id from each ClosedSessionDocument onto the AccountingTransaction rows whose
 * documentId refers to it, in a single SQL update.
 */
package resto.db.upgrade.script.v2_6;

import resto.db.upgrade.UpgradeScript;

public class LinkClosedSessionDocumentTransactionsToSession extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {

        // The derived table t pairs each transaction id with its document's session, joined on
        // documentId. Only transactions whose session_id is null are changed, so rows that are
        // already linked keep their session.
        executeUpdate("UPDATE AccountingTransaction                     \n" +
                "   SET session_id = t.session_id                 \n" +
                "  FROM (SELECT a.id, d.session_id                \n" +
                "          FROM AccountingTransaction a           \n" +
                "    INNER JOIN ClosedSessionDocument d           \n" +
                "            ON d.id = a.documentId               \n" +
                "       ) t                                       \n" +
                " WHERE AccountingTransaction.session_id is null  \n" +
                "   AND AccountingTransaction.id = t.id           \n" +
                ";                                                \n");
    }
}
