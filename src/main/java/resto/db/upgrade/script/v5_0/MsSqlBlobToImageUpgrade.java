/*
 * On PostgreSQL the script only logs a message. On any other database it converts the data column
 * of SavedImage and of DataItem to the image type, in each case only where the column exists.
 */
package resto.db.upgrade.script.v5_0;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class MsSqlBlobToImageUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (DBUtil.isPostgreSQL(getConnection())) {
            log().info("Current database is not MS SQL. Nothing to do");
        } else {
            DBUtil.alterColumnIfExists(getConnection(), "SavedImage", "data", "image", true);
            DBUtil.alterColumnIfExists(getConnection(), "DataItem", "data", "image", true);
        }
    }
}
