/*
 * Sets Reserve.orderId to NULL where it equals the literal in UPDATE_EMPTY_ORDER_ID_TO_NULL. If
 * the table or the column is missing, it logs a warning and returns without changing anything.
 */
package resto.db.upgrade.script.v2_5;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.utils.log4j.RestoLogger;

/** Явно зануляет пустые гуиды в Reserve.orderId. */
public class ConvertEmptyGuidInReserveOrderIdToNull extends UpgradeScript {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static final String UPDATE_EMPTY_ORDER_ID_TO_NULL = "update Reserve\n" +
                                                                "  set orderId = null\n" +
                                                                "  where orderId = '00000000-0000-0000-0000-000000000000'";

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "Reserve")) {
            LOG.warn.format("Could not find Reserve table");
            return;
        }
        // Without this check the update would fail on schemas whose Reserve table lacks orderId.
        if (!DBUtil.columnExists(getConnection(), "Reserve", "orderId")) {
            LOG.warn.format("Could not find column OrderId in Reserve table");
            return;
        }
        QueryBuilder updateQuery = new QueryBuilder(UPDATE_EMPTY_ORDER_ID_TO_NULL);
        // The count of changed rows is logged. A count of 0 just means no reserve matched, and the
        // script still succeeds.
        int count = updateQuery.executeUpdate(getConnection());
        LOG.info(String.format("Updated %s items in Reserve table.", count));
    }
}
