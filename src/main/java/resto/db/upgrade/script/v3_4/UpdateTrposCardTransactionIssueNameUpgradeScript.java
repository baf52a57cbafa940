/*
 * Trims trailing spaces from the issuer name of each card transaction whose dtype is 'Trpos',
 * using a single SQL update. It first checks that the table exists and then that the column
 * exists. If either is missing, it logs a warning and returns without changing anything; otherwise
 * it logs how many rows the update reported.
 */
package resto.db.upgrade.script.v3_4;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.utils.log4j.RestoLogger;

public class UpdateTrposCardTransactionIssueNameUpgradeScript extends UpgradeScript {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final static String TABLE = "CardTransaction";
    private final static String COLUMN = "issuerName";

    /**
     * RTRIM removes only trailing blanks, so running the script again leaves the values the same.
     */
    private final static String UPDATE_SCRIPT = String.format(
            "update %s\n" +
                    "  set %s = RTRIM(%s)" +
                    "  where dtype = 'Trpos'",
            TABLE, COLUMN, COLUMN);

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), TABLE)) {
            LOG.warn.format("Could not find %s table", TABLE);
            return;
        }

        if (!DBUtil.columnExists(getConnection(), TABLE, COLUMN)) {
            LOG.warn.format("Could not find %s column in table %s", COLUMN, TABLE);
            return;
        }

        // The count is the number of affected rows reported by the driver, and it is only used in
        // the log message.
        final int count = new QueryBuilder(UPDATE_SCRIPT).executeUpdate(getConnection());
        LOG.info(String.format("Updated %s items in %s table.", count, TABLE));
    }
}
