/*
 * Backfills NULL dates in Reserve, then alters created_date and modified_date to datetime, and
 * does nothing if Reserve is absent. Missing created dates get the server's current time first.
 * Missing modified dates then copy created_date. The order matters: a row with both NULL ends with
 * both holding the same GETDATE value.
 */
package resto.db.upgrade.script.v2_5;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

@SuppressWarnings("WeakerAccess")
public class FixReserveLastModifiedDate extends UpgradeScript {

	private static final String RESERVES_TABLE_NAME = "Reserve";
    private static final String CREATED_DATE_COLUMN_NAME = "created_date";
    private static final String MODIFIED_DATE_COLUMN_NAME = "modified_date";


	@Override
	public void runUpgradeScript() throws Exception {
		if ( !DBUtil.tableExists(getConnection(), RESERVES_TABLE_NAME) ) {
            return;
        }

		// %2$s is reused, giving update Reserve set created_date = GETDATE() where created_date is
		// null.
		final String fixCreatedDateQuery = String.format(
				"update %1$s set %2$s = GETDATE() where %2$s is null",
                RESERVES_TABLE_NAME,
                CREATED_DATE_COLUMN_NAME);

		final String fixModifiedDateQuery = String.format(
				"update %1$s set %2$s = %3$s where %2$s is null",
                RESERVES_TABLE_NAME,
                MODIFIED_DATE_COLUMN_NAME,
                CREATED_DATE_COLUMN_NAME);

		DBUtil.execute(getConnection(), fixCreatedDateQuery);
		DBUtil.execute(getConnection(), fixModifiedDateQuery);
		DBUtil.alterColumnIfExists(getConnection(), RESERVES_TABLE_NAME, CREATED_DATE_COLUMN_NAME, "datetime", true);
		DBUtil.alterColumnIfExists(getConnection(), RESERVES_TABLE_NAME, MODIFIED_DATE_COLUMN_NAME, "datetime", true);
	}
}
