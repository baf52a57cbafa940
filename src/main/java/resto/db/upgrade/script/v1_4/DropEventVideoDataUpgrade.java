/*
 * Removes the xmlVideoData column from the UserActionEvent and UserEvent tables, leaving a table
 * alone when it lacks the column.
 */
package resto.db.upgrade.script.v1_4;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class DropEventVideoDataUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        DBUtil.dropColumnIfExists(getConnection(), "UserActionEvent", "xmlVideoData");
        DBUtil.dropColumnIfExists(getConnection(), "UserEvent", "xmlVideoData");
    }
}
