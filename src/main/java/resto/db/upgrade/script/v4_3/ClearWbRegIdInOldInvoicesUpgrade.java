/*
 * Clears wbRegId on EgaisIncomingInvoice rows that share a registration with a newer row, so only
 * the most recently created row keeps it. Nothing runs when the table is absent.
 */
package resto.db.upgrade.script.v4_3;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class ClearWbRegIdInOldInvoicesUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (DBUtil.tableExists(getConnection(), "EgaisIncomingInvoice")) {
            DBUtil.execute(getConnection(), CLEAR_WBREGIDS_IN_OLD_INVOICES_SQL);
        }
    }

    /**
     * Groups rows with a non-null wbRegId by senderRarId, sourceRarId, wbNumber, wbDate and
     * wbRegId, and takes the latest dateCreated in each group. Every other row of that group then
     * has wbRegId set to null. Example: three rows with the same five values created on days 1, 2
     * and 3 leave only the day 3 row with its wbRegId. Rows with a null in any key column never
     * match the equality join and keep their value. Rows tied on the latest dateCreated all keep
     * it.
     */
    static final String CLEAR_WBREGIDS_IN_OLD_INVOICES_SQL =
        "UPDATE EgaisIncomingInvoice                        \n" +
        "   SET wbRegId = NULL                              \n" +
        " WHERE id IN (                                     \n" +
        "    SELECT i.id                                    \n" +
        "      FROM EgaisIncomingInvoice i                  \n" +
        "      JOIN (                                       \n" +
        "        SELECT g.senderRarId                       \n" +
        "             , g.sourceRarId                       \n" +
        "             , g.wbNumber                          \n" +
        "             , g.wbDate                            \n" +
        "             , g.wbRegId                           \n" +
        "             , MAX(g.dateCreated) maxDateCreated   \n" +
        "          FROM EgaisIncomingInvoice g              \n" +
        "         WHERE g.wbRegId IS NOT NULL               \n" +
        "      GROUP BY g.senderRarId                       \n" +
        "             , g.sourceRarId                       \n" +
        "             , g.wbNumber                          \n" +
        "             , g.wbDate                            \n" +
        "             , g.wbRegId                           \n" +
        "      ) gi ON (gi.senderRarId = i.senderRarId      \n" +
        "           AND gi.sourceRarId = i.sourceRarId      \n" +
        "           AND gi.wbNumber = i.wbNumber            \n" +
        "           AND gi.wbDate = i.wbDate                \n" +
        "           AND gi.wbRegId = i.wbRegId              \n" +
        "           AND gi.maxDateCreated <> i.dateCreated) \n" +
        " );                                                \n";
}
