/*
 * Marks unprocessed ItemSaleEvent rows as processed when their session has a UserActionEvent of
 * dtype CSE with a non-null closeDate.
 */
package resto.db.upgrade.script.v2_2;

import resto.db.upgrade.UpgradeScript;

public class FixItemSaleEventsProcessedFlag extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        // Rows already processed, and rows in sessions without a closed CSE event, are not
        // touched.
        executeUpdate(
                "UPDATE ItemSaleEvent\n" +
                "SET processed = 1\n" +
                "WHERE id IN (\n" +
                "    SELECT ise.id\n" +
                "    FROM ItemSaleEvent ise\n" +
                "    JOIN UserActionEvent cse ON ise.session_id = cse.session_id AND cse.dtype = 'CSE'\n" +
                "    WHERE ise.processed = 0 AND cse.closeDate IS NOT NULL\n" +
                ")");
    }
}
