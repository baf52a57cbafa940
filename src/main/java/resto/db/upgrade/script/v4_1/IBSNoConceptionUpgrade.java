/*
 * Clears the conception reference of IBS accounting transactions whose Conception entity's stored
 * XML contains a code element equal to no_concept. Other transactions and the Conception entities
 * themselves stay unchanged.
 */
package resto.db.upgrade.script.v4_1;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Убирает концепцию no_concept из операций IBS.
 */
public class IBSNoConceptionUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        // This guard makes the script do nothing on schemas without the conception column, where
        // the UPDATE would fail.
        if (DBUtil.columnExists(getConnection(), "AccountingTransaction", "conception")) {
            DBUtil.execute(getConnection(),
                    "UPDATE AccountingTransaction                       \n" +
                    "   SET conception = null                           \n" +
                    " WHERE conception IN                               \n" +
                    "     (SELECT id                                    \n" +
                    "        FROM entity                                \n" +
                    "       WHERE xml like '%<code>no_concept</code>%'  \n" +
                    "         AND TYPE = 'Conception')                  \n" +
                    "   AND type = 'IBS'                                \n");
        }
    }
}
