/*
 * Bumps the revision of every accounting transaction of type ISVP or OSVP to one past the revision
 * in DBVersion and clears lastModifyNode.
 */
package resto.db.upgrade.script.v3_3;

import resto.db.upgrade.UpgradeScript;

public class RefreshServicePaymentUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        // The scalar subquery expects DBVersion to hold a single row.
        executeUpdate(
                "UPDATE AccountingTransaction                            \n"+
                "   SET revision = (SELECT revision + 1 FROM DBVersion)  \n"+
                "     , lastModifyNode = NULL                            \n"+
                "  WHERE type IN ('ISVP', 'OSVP');                       \n"
        );
    }
}
