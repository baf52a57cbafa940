/*
 * Drops the allSection and section columns from the Reserve table, and does nothing when the table
 * is absent. Each drop has its own column check, so the script still runs when one or both columns
 * are already gone.
 */
package resto.db.upgrade.script.v2_5;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class RemoveReserveSectionColumn extends UpgradeScript {

    private static final String RESERVES_TABLE_NAME = "Reserve";
    private static final String ALL_SECTIONS_COLUMN_NAME = "allSection";
    private static final String SECTION_COLUMN_NAME = "section";

    @Override
    public void runUpgradeScript() throws Exception {

        // Returning here means the column checks and drops are never run against a table that does
        // not exist.
        if (!DBUtil.tableExists(getConnection(), RESERVES_TABLE_NAME)) {
            return;
        }

        if (DBUtil.columnExists(getConnection(), RESERVES_TABLE_NAME, ALL_SECTIONS_COLUMN_NAME)) {
            DBUtil.dropColumn(getConnection(), RESERVES_TABLE_NAME, ALL_SECTIONS_COLUMN_NAME);
        }

        if (DBUtil.columnExists(getConnection(), RESERVES_TABLE_NAME, SECTION_COLUMN_NAME)) {
            DBUtil.dropColumn(getConnection(), RESERVES_TABLE_NAME, SECTION_COLUMN_NAME);
        }

    }
}
