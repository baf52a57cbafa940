/*
 * Adds a tinyint dateVisible column to Announcement when the table exists and sets it to 1 in rows
 * where it is NULL.
 */
package resto.db.upgrade.script.v3_8;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddAnnouncementDateVisibleColumnUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (DBUtil.tableExists(getConnection(), "Announcement")) {
            DBUtil.createColumnIfNotExists(getConnection(), "Announcement", "dateVisible", "tinyint");
            // Filling only NULL rows keeps any value already present, for instance from an earlier
            // run.
            DBUtil.execute(getConnection(),
                    "UPDATE Announcement SET dateVisible = 1 WHERE dateVisible IS NULL"
            );
        }

    }

}
