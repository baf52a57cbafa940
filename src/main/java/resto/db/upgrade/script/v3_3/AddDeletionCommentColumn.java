/*
 * Adds an nvarchar(255) deletionComment column to ItemSaleEvent. The table and column checks turn
 * a missing table or an already-added column into a no-op, so the script can run again.
 */
package resto.db.upgrade.script.v3_3;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddDeletionCommentColumn extends UpgradeScript {

    private static final String TABLE = "ItemSaleEvent";
    private static final String COLUMN = "deletionComment";

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), TABLE)) return;
        if (!DBUtil.columnExists(getConnection(), TABLE, COLUMN)) {
            DBUtil.createColumn(getConnection(), TABLE, COLUMN, "nvarchar(255)", true);
        }
    }
}
