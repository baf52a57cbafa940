/*
 * Gives Reserve the syncRevision (int) and isBanquet (tinyint) columns and sets both to 0 where
 * they are null.
 */
package resto.db.upgrade.script.v1_4;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class UpdateReserveSyncRevisionAndIsBanquet extends UpgradeScript {

    public UpdateReserveSyncRevisionAndIsBanquet() {
        super("UpdateReserveSyncRevisionAndIsBanquet");
    }

    @Override
    public void runUpgradeScript() throws Exception {
        DBUtil.createColumnIfNotExists(getConnection(), "Reserve", "syncRevision", "int");
        DBUtil.createColumnIfNotExists(getConnection(), "Reserve", "isBanquet", "tinyint");

        // These updates must follow the column creation because they reference the columns. Only
        // null rows are rewritten, so values already set survive a rerun.
        DBUtil.execute(getConnection(), "update Reserve set syncRevision=0 where syncRevision is NULL");
        DBUtil.execute(getConnection(), "update Reserve set isBanquet=0 where isBanquet is NULL");
    }
}
