/*
 * On a replicating server whose database has an ItemCookingEvent table, sets every cooking event's
 * revision to one past the current database revision and clears lastModifyNode; otherwise nothing
 * changes.
 */
package resto.db.upgrade.script.v3_7;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class ReplicateItemCookingEventUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // The table check skips databases that have no ItemCookingEvent table.
        if (isReplicatingRMS() && DBUtil.tableExists(getConnection(), "ItemCookingEvent")) {
            // bump the revision so all cooking events get replicated again
            executeUpdate(
                    "UPDATE ItemCookingEvent                                 \n" +
                    "   SET revision = (SELECT revision + 1 FROM dbversion)  \n" +
                    "     , lastModifyNode = NULL                            \n"
            );
        }
    }

}
