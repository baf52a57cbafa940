/*
 * On databases that are not a replicating RMS, gives every Street row with revision 0 the
 * DBVersion revision plus one. It runs only when the table and its revision column exist.
 */
package resto.db.upgrade.script.v4_3;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class BumpZeroRevisionStreetsUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) return;
        if (!DBUtil.tableExists(getConnection(), "Street")) {
            return;
        }
        if (!DBUtil.columnExists(getConnection(), "Street", "revision")) return;
        // Example: with DBVersion revision 41, each zero-revision street gets 42 and other streets
        // keep theirs. The scalar subquery needs DBVersion to hold a single row.
        executeUpdate(
            "UPDATE Street                                     \n" +
            "SET revision = (SELECT revision+1 FROM DBVersion) \n" +
            "WHERE revision = 0                                  "
        );
    }
}
