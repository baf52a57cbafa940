/*
 * In each closeEvent, employee and program group, the row kept is the one ordered first by
 * lastModifyNode. When values tie, the database picks which row survives.
 */
package resto.db.upgrade.script.v3_8;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Чистим возможные дубли SessionRevenueEntry. Удаляем из 2-го и более.
 */
public class FixSessionRevenueEntryDuplicatesUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        // The guard lets the script run on databases where this table does not exist.
        if (DBUtil.tableExists(getConnection(), "SessionRevenueEntry")) {
            // ROW_NUMBER restarts for each group, so three duplicates get rn 1, 2 and 3 and two
            // are deleted. Deleting through the CTE removes the underlying table rows.
            executeUpdate("WITH c AS (                                                            \n" +
                    "  SELECT ROW_NUMBER() OVER (PARTITION BY closeEvent, employee, program \n" +
                    "                                ORDER BY lastModifyNode) AS rn         \n" +
                    "    FROM SessionRevenueEntry)                                          \n" +
                    "DELETE c                                                               \n" +
                    "WHERE rn > 1                                                           ");
        }
    }
}
