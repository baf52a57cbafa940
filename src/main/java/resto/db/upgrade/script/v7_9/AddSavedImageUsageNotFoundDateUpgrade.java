/*
 * Adds a usageNotFoundDate column to the SavedImage table, typed with the date-time type name that
 * DBUtil reports for the current connection, through createColumnIfNotExists.
 */
package resto.db.upgrade.script.v7_9;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class  AddSavedImageUsageNotFoundDateUpgrade extends UpgradeScript
{
    @Override
    public void runUpgradeScript() throws Exception {
        final String dateType = DBUtil.getDateTimeTypeName(getConnection());
        DBUtil.createColumnIfNotExists(getConnection(), SAVED_IMAGE_TABLE, USAGE_NOT_FOUND_DATE_COLUMN, dateType);
    }

    private static final String SAVED_IMAGE_TABLE = "SavedImage";
    private static final String USAGE_NOT_FOUND_DATE_COLUMN = "usageNotFoundDate";
}
