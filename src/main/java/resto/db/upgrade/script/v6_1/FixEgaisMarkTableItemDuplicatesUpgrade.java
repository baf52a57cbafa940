/*
 * Removes duplicate rows from EgaisMarkTableItem, where duplicates share sourceRarId, bRegId,
 * egaisMark and documentId but differ in dateFrom. Each pass deletes the rows with the latest
 * dateFrom in every such group, and passes repeat until one deletes nothing. For example, a group
 * with dates d1 < d2 < d3 loses its d3 rows, then its d2 rows; the third pass finds MIN equal to
 * MAX and deletes nothing. Only rows at the earliest date survive, including several that share
 * that date.
 */
package resto.db.upgrade.script.v6_1;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class FixEgaisMarkTableItemDuplicatesUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "EgaisMarkTableItem")) {
            return;
        }

        // Starting at Integer.MAX_VALUE lets the first check pass; the statement runs in the step
        // clause, and its row count decides whether another pass follows. The COALESCE test lets
        // rows with a null egaisMark match a group whose egaisMark is null, which plain equality
        // would not.
        for (int updated = Integer.MAX_VALUE; updated > 0; updated = executeUpdate(
                "WITH dup AS (                                                                \n" +
                "  SELECT sourceRarId, bRegId, egaisMark, documentId                          \n" +
                "       , MIN(dateFrom) minDateFrom                                           \n" +
                "       , MAX(dateFrom) maxDateFrom                                           \n" +
                "       , COUNT(*) count                                                      \n" +
                "    FROM EgaisMarkTableItem                                                  \n" +
                "GROUP BY sourceRarId, bRegId, egaisMark, documentId                          \n" +
                "  HAVING COUNT(*) > 1                                                        \n" +
                "     AND MIN(dateFrom) <> MAX(dateFrom)                                      \n" +
                ")                                                                            \n" +
                "DELETE FROM EgaisMarkTableItem                                               \n" +
                " WHERE EXISTS (SELECT 1 FROM dup                                             \n" +
                "      WHERE EgaisMarkTableItem.sourceRarId = dup.sourceRarId                 \n" +
                "        AND EgaisMarkTableItem.bRegId      = dup.bRegId                      \n" +
                "        AND (EgaisMarkTableItem.egaisMark  = dup.egaisMark                   \n" +
                "          OR COALESCE(EgaisMarkTableItem.egaisMark, dup.egaisMark) IS NULL)  \n" +
                "        AND EgaisMarkTableItem.documentId  = dup.documentId                  \n" +
                "        AND EgaisMarkTableItem.dateFrom = maxDateFrom                        \n" +
                ");                                                                           \n")) {
            // do nothing
        }
    }
}
