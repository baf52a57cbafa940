/*
 * Sets every DeletedEntity row's revision to one past the revision stored in DBVersion and clears
 * lastModifyNode, so all deletion records count as changed after the current revision; skipped
 * when the table is absent.
 */
package resto.db.upgrade.script.v6_2;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class ForceReplicateDeletedEntityUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (DBUtil.tableExists(getConnection(), "DeletedEntity")) {
            executeUpdate(""
                    + "UPDATE DeletedEntity                                    \n"
                    + "   SET revision = (SELECT revision + 1 FROM DBVersion)  \n"
                    + "     , lastModifyNode = NULL                            \n"
            );
        }
    }
}
