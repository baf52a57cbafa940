/*
 * Copies sum into sumWithoutNds for IncomingServiceItem rows of automatic IncomingService
 * documents that have no supplier. It touches only rows whose product is the predefined
 * rounding-down product and whose ndspercent is null or zero.
 */
package resto.db.upgrade.script.v6_1;

import resto.db.DBUtil;
import resto.db.PredefinedGuids;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

public class FixSumWithoutNdsIncomingServiceItemUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "IncomingServiceItem")) {
            return;
        }
        // A database-specific literal for true, formatted into the isAutomatic comparison.
        final String booleanTrue = DBUtil.getBooleanValue(getConnection(), true);
        final String sql = "UPDATE IncomingServiceItem          \n" +
                           "   SET sumWithoutNds = sum          \n" +
                           " WHERE invoice_id IN (              \n" +
                           "      SELECT id                     \n" +
                           "        FROM IncomingService        \n" +
                           "       WHERE isAutomatic = %s       \n" +
                           "         AND supplier IS NULL)      \n" +
                           "   AND product = '%s'               \n" +
                           "   AND NULLIF(ndspercent, 0) IS NULL; ";
        // The product Guid is inlined as a quoted literal. NULLIF(ndspercent, 0) IS NULL matches
        // both a null rate and a rate of 0.
        new QueryBuilder(String.format(sql, booleanTrue, PredefinedGuids.PRODUCT_ROUNDING_DOWN_GUID.getId())).execute(getConnection());
    }
}
